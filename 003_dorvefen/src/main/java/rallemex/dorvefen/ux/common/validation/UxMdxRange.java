package rallemex.dorvefen.ux.common.validation;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * A range in the MDX editor text: start and end offsets with the line number (1 based).
 */
@SuppressWarnings("unused")
public class UxMdxRange implements UxSerializable {

    private final int start;
    private final int end;
    private final int lineNumber;

    /**
     * Offsets are into the whole editor text, already shifted by the script offset in
     * UxUtils.setupMdxRange.
     */
    public UxMdxRange(int start, int end, int lineNumber) {
        this.start = start;
        this.end = end;
        this.lineNumber = lineNumber;
    }

    public int getStart() {
        return start;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
