/*
 * Single place that picks bitmap implementations: each create method checks KIND, which only has
 * CONCISE, builds the concise variant, and throws for any other kind. The read-only singleton and
 * the concise read-only and facts constructors skip that check. Empty bitmaps come back as one
 * shared read-only object, not fresh ones.
 */
package rallemex.dorvefen.olap.index.bitmap;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.index.bitmap.concise.ConciseMaths;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmap4Facts;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapGuts;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapReadOnly;
import rallemex.dorvefen.olap.index.bitmap.guts.IOlapBitmapGutsContainer;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBitmapFactory {

    public enum Kind {
        CONCISE;
    }

    public static final Kind KIND               = Kind.CONCISE;
    public static final Kind KIND_BACKUP_RESTORE = Kind.CONCISE;

    public static final int MAX_ALLOWED_INTEGER = 1040187422;




    /**
     * Holds exactly one row; its or, and and andNot throw, so use it for lookups and iteration
     * only.
     */
    public static OlapBitmap createSingletonBitmapReadOnly(final int bit) {
        return new OlapSingletonBitmapReadOnly(bit);
    }



    public static OlapBitmap createBitmap() {
        if ( KIND == Kind.CONCISE ) {
            return new OlapConciseBitmap();
        }
        throw new CdShouldNotBeHereProgrammingException();
    }


    /**
     * OlapZeroBitmap.not passes its lastBit here as the count.
     */
    public static OlapBitmap createBitmapAllOnes(final int count) {
        if ( KIND == Kind.CONCISE ) {
            return ConciseMaths.createAllOnes( count );
        }
        throw new CdShouldNotBeHereProgrammingException();
    }


    public static OlapBitmap createBitmapSingleRange(final int from, final int to) {
        if ( KIND == Kind.CONCISE ) {
            return ConciseMaths.createSingleRange( from, to );
        }
        throw new CdShouldNotBeHereProgrammingException();
    }


    /**
     * Returns the same shared EMPTY each time; OlapBitmapAggregation.and hands it out for null or
     * empty operands.
     */
    public static OlapBitmap createBitmapEmptyReadOnly() {
        if ( KIND == Kind.CONCISE ) {
            return OlapConciseBitmapReadOnly.EMPTY;
        }
        throw new CdShouldNotBeHereProgrammingException();
    }


    public static OlapConciseBitmapReadOnly createConciseBitmapReadOnly(final OlapConciseBitmapGuts words) {
        return new OlapConciseBitmapReadOnly(words);
    }

    /**
     * guts may be null; the container and the hierarchy and member indexes pass straight to the
     * constructor.
     */
    public static <GUTS extends OlapConciseBitmapGuts> OlapConciseBitmap4Facts<GUTS> createConciseBitmapForFacts(final IOlapBitmapGutsContainer<GUTS> container, final int hierarchyIdx, final int memberIdx, final @Nullable GUTS guts) {
        return new OlapConciseBitmap4Facts<GUTS>(container, hierarchyIdx, memberIdx, guts);
    }

}
