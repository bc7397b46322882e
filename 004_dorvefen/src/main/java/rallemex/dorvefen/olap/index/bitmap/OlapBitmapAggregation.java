/*
 * Static helpers for combining bitmaps: comparators that rank by sortOrder, factories for the
 * concise AND and OR accumulators, and intersection shortcuts. The intersections treat an empty
 * operand as an empty result and the all-ones singleton as neutral, then hand real work to the
 * concise code; any other KIND throws.
 */
package rallemex.dorvefen.olap.index.bitmap;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapAndtor;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapOrtor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapOrTor;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBitmapAggregation {

    /**
     * Descending by sortOrder; the cast truncates, so ranks differing by under 1 tie, and infinite
     * differences such as One against Zero saturate to Integer.MIN_VALUE or MAX_VALUE.
     */
    public static final Comparator<OlapBitmap> COMPARATOR = (o1, o2) -> (int) (o2.sortOrder() - o1.sortOrder());

    public static final Comparator<OlapBitmap> COMPARATOR_4_FACTS = (o1, o2) -> {
        if ( o1 == o2 ) {
            return 0;
        }

        // Same ranking as COMPARATOR, but ties fall back to compareTo on unique ids, so distinct
        // bitmaps of equal rank still get an order.
        int comp = (int) (o2.sortOrder() - o1.sortOrder());
        if ( comp == 0 ) {
            comp = o1.compareTo(o2);
        }
        return comp;
    };



    public static IBitmapOrTor createOlapBitmapOrtor() {
        if ( OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE ) {
            return new OlapConciseBitmapOrtor();
        }
        throw new CdShouldNotBeHereProgrammingException();
    }

    public static IBitmapAndTor createOlapBitmapAndtor() {
        if ( OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE ) {
            return new OlapConciseBitmapAndtor();
        }
        throw new CdShouldNotBeHereProgrammingException();
    }

    public static IBitmapAndTor createOlapBitmapAndtor(final int rowId) {
        if ( OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE ) {
            return new OlapConciseBitmapAndtor(rowId);
        }
        throw new CdShouldNotBeHereProgrammingException();
    }

    public static void and(final OlapBitmap bitmap1, final OlapBitmap bitmap2, final OlapBitmapCallback callback) {
        // Empty wins over One: the empty bitmap's apply only calls onApplied, so the callback gets
        // no ranges.
        if ( bitmap1.isEmpty() || bitmap2.isEmpty() ) {
            OlapZeroBitmap.INSTANCE.apply(callback);
        } else if ( OlapOneBitmap.isOneBitmap(bitmap1) ) {
            bitmap2.apply(callback);
        } else if ( OlapOneBitmap.isOneBitmap(bitmap2) ) {
            bitmap1.apply(callback);
        } else if ( OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE ) {
            OlapConciseBitmapAndtor.and(bitmap1, bitmap2, callback);
        } else {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * A null operand counts as empty. When one side is One, the other operand itself is returned,
     * not a copy, so changes to the result reach that input.
     */
    public static OlapBitmap and(final @Nullable OlapBitmap bitmap1, final @Nullable OlapBitmap bitmap2) {
        if ( bitmap1 == null || bitmap2 == null || bitmap1.isEmpty() || bitmap2.isEmpty() ) {
            return OlapBitmapFactory.createBitmapEmptyReadOnly();
        } else if ( OlapOneBitmap.isOneBitmap(bitmap1) ) {
            return bitmap2;
        } else if ( OlapOneBitmap.isOneBitmap(bitmap2) ) {
            return bitmap1;
        } else if ( OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE ) {
            return OlapConciseBitmapAndtor.and(bitmap1, bitmap2);
        } else {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * Tells whether the AND has any set bit without building it.
     */
    public static boolean isNoEmpty_And(final OlapBitmap bitmap1, final OlapBitmap bitmap2) {
        if ( bitmap1 == null || bitmap2 == null || bitmap1.isEmpty() || bitmap2.isEmpty() ) {
            return false;
        } else if ( bitmap1 == OlapOneBitmap.INSTANCE ) {
            return bitmap2.isNoEmpty();
        } else if ( bitmap2 == OlapOneBitmap.INSTANCE ) {
            return bitmap1.isNoEmpty();
        } else if ( OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE ) {
            return OlapConciseBitmapAndtor.isNoEmpty_And(bitmap1, bitmap2);
        } else {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }
}
