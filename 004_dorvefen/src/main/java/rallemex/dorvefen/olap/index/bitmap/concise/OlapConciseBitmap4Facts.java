package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.guts.IOlapBitmapGutsContainer;

import org.jetbrains.annotations.Nullable;

/**
 * The bitmap of the facts of one member of a hierarchy: its words are created by, and registered
 * in, the container of the fact page each time they are (re)allocated.
 */
public class OlapConciseBitmap4Facts<GUTS extends OlapConciseBitmapGuts> extends OlapConciseBitmap {

    private final IOlapBitmapGutsContainer<GUTS> container;
    private final int hierarchyIdx;
    private final int memberIdx;

    public OlapConciseBitmap4Facts(IOlapBitmapGutsContainer<GUTS> container, int hierarchyIdx, int memberIdx, @Nullable GUTS guts) {
        super(guts);
        this.container = container;
        this.hierarchyIdx = hierarchyIdx;
        this.memberIdx = memberIdx;
    }

    @Override
    protected OlapConciseBitmapGuts createGuts() {
        // The words are allocated by the container of the fact page, not by this bitmap.
        return container.createGuts();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void changeWordsPointer(OlapConciseBitmapGuts newWords) {
        // The pointer is changed first and then registered under (hierarchyIdx, memberIdx), so the
        // container tracks the current words. The cast assumes the words came from this container.
        super.changeWordsPointer(newWords);
        container.register(hierarchyIdx, memberIdx, (GUTS) newWords);
    }
}
