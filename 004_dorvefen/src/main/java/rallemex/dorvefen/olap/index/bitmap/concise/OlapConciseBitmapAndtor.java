package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapAbstractAndtor;

/**
 * Intersection of concise bitmaps, walked block by block on all the bitmaps at once: zero
 * sequences are skipped, literals are ANDed and one sequences give ranges.
 */
public final class OlapConciseBitmapAndtor extends OlapAbstractAndtor {

    public OlapConciseBitmapAndtor() {
    }

    public OlapConciseBitmapAndtor(int rowId) {
        super(rowId);
    }

    public OlapConciseBitmapAndtor(OlapConciseBitmap bitmap, OlapBitmap other) {
        addForAnd(bitmap);
        addForAnd(other);
    }

    private OlapConciseBitmapAndtor(OlapConciseBitmapAndtor other) {
        super(other);
    }

    @Override
    public IBitmapAndTor copy() {
        return new OlapConciseBitmapAndtor(this);
    }

    /**
     * Streams the intersection of the two (concise) bitmaps to the callback.
     */
    public static void and(OlapBitmap bitmap1, OlapBitmap bitmap2, OlapBitmapCallback callback) {
        // Both bitmaps must be OlapConciseBitmap, or the cast throws ClassCastException.
        OlapConciseBitmapIterator4And[] iterators = {
            ((OlapConciseBitmap) bitmap1).createIterator4AndTor(),
            ((OlapConciseBitmap) bitmap2).createIterator4AndTor()
        };
        // onApplied is called only when the callback did not stop the walk.
        if (doApply(callback, iterators)) {
            callback.onApplied();
        }
    }

    public static OlapBitmap and(OlapBitmap bitmap1, OlapBitmap bitmap2) {
        return new OlapConciseBitmapAndtor((OlapConciseBitmap) bitmap1, bitmap2).asBitmap();
    }

    /**
     * Whether the intersection has a row, stopping at the first one.
     */
    public static boolean isNoEmpty_And(OlapBitmap bitmap1, OlapBitmap bitmap2) {
        // a single row (e.g. the bitmap of a member for the exists) is looked up in the other one
        if (bitmap1.isReadOnlySingleton()) {
            // The only row of a singleton is its last bit position.
            return bitmap2.getBit(bitmap1.getLastBitPos());
        }
        if (bitmap2.isReadOnlySingleton()) {
            return bitmap1.getBit(bitmap2.getLastBitPos());
        }
        return new OlapConciseBitmapAndtor((OlapConciseBitmap) bitmap1, bitmap2).isNoEmpty();
    }

    @Override
    protected boolean applyOnBitmaps(OlapBitmapCallback callback) {
        OlapConciseBitmapIterator4And[] iterators = new OlapConciseBitmapIterator4And[bitmaps.size()];
        for (int ii = 0; ii < iterators.length; ii++) {
            iterators[ii] = ((OlapConciseBitmap) bitmaps.get(ii)).createIterator4AndTor();
        }
        return doApply(callback, iterators);
    }

    @Override
    protected OlapBitmap calculateSingleBitmap() {
        // An initial capacity only: the largest input word count plus 2; the builder grows past it
        // if needed.
        int size = 2;
        for (OlapBitmap bitmap : bitmaps) {
            size = Math.max(size, 2 + ((OlapConciseBitmap) bitmap).getWordLength());
        }
        OlapConciseBitmap.OlapNewBitmapBuilder builder = new OlapConciseBitmap.OlapNewBitmapBuilder(size);
        applyOnBitmaps(builder);
        return builder.getBitmap();
    }

    /**
     * Walks the rows set in all the iterated bitmaps (blocks are aligned on 31 bits from row 0).
     * Returns false when the callback stopped the walk.
     */
    public static boolean doApply(OlapBitmapCallback callback, OlapConciseBitmapIterator4And[] iterators) {
        // Reset so that each walk starts at row 0, even on iterators that were walked before.
        for (OlapConciseBitmapIterator4And iterator : iterators) {
            iterator.reset();
        }
        int pos = 0;
        OUTER:
        while (true) {
            // -1 is all ones, the neutral value for AND.
            int block = -1;
            boolean isBlock = false;
            int rangeEnd = Integer.MAX_VALUE;
            for (OlapConciseBitmapIterator4And iterator : iterators) {
                // Once any bitmap is exhausted the intersection has no more rows; true means the
                // callback did not stop the walk.
                if (!iterator.next(pos)) {
                    return true;
                }
                if (iterator.isBlock) {
                    isBlock = true;
                    block &= iterator.blockLiteral;
                } else if (iterator.isZeroSequence) {
                    // nothing up to the end of the zero sequence
                    pos = iterator.nextBitPos;
                    // The outer loop starts again, so every iterator is asked again from the new
                    // position.
                    continue OUTER;
                } else {
                    rangeEnd = Math.min(rangeEnd, iterator.nextBitPos);
                }
            }
            // When any bitmap is in a literal the block is emitted as a whole; one sequences count
            // as all ones within it.
            if (isBlock) {
                // An all-zero block is skipped without calling the callback.
                if ((block & 0x7FFFFFFF) != 0 && !callback.onBlock(pos, block)) {
                    return false;
                }
                pos += 31;
            } else {
                // All the bitmaps are in one sequences: rows [pos, rangeEnd) are set in every one.
                if (!callback.onRange(pos, rangeEnd)) {
                    return false;
                }
                pos = rangeEnd;
            }
        }
    }
}
