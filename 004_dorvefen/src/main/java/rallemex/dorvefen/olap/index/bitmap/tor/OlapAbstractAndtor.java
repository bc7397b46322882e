/*
 * Accumulates the operands of an AND and answers emptiness, cardinality and one combined bitmap,
 * leaving the combination of two or more stored bitmaps to subclasses through applyOnBitmaps and
 * calculateSingleBitmap. addForAnd does not store all-ones bitmaps and only records that one was
 * seen. The first empty operand collapses the accumulator to a zero state, and every later add is
 * ignored until clear. How many bitmaps are stored picks the path: with none, the result is all
 * ones for rowId or nothing; with one, that bitmap answers directly; with more, the subclass is
 * used. Cardinality and the combined bitmap are cached and invalidated by later adds.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.collection.CdSortedList;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.ConciseMaths;

import java.util.Collections;

import org.apache.commons.lang.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractAndtor implements IBitmapAndTor {

    protected final int rowId;
    protected final CdSortedList<OlapBitmap> bitmaps;
    /**
     * -1 means not computed yet; an empty operand sets it to 0 directly.
     */
    protected int cardinality = -1;

    private OlapBitmap asBitmap = null;
    /**
     * Once set, the AND is empty whatever is added later, until clear.
     */
    private volatile boolean isZeroBitmap;
    private boolean noAdds = true;
    /**
     * Records that an all-ones operand arrived; such operands are not stored, so with an empty
     * list this flag alone decides between all ones and nothing.
     */
    private boolean addOneIdentity = false;

    protected OlapAbstractAndtor() {
        this(-1);
    }

    protected OlapAbstractAndtor(int rowId) {
        this.rowId = rowId;
        this.bitmaps = new CdSortedList<OlapBitmap>(OlapBitmapAggregation.COMPARATOR);
    }

    public OlapAbstractAndtor(OlapBitmap[] bitmaps) {
        rowId = -1;
        this.bitmaps = new CdSortedList<OlapBitmap>(OlapBitmapAggregation.COMPARATOR, bitmaps.length);
        Collections.addAll(this.bitmaps, bitmaps);
    }

    /**
     * The operand list is rebuilt, so adds to the copy leave this list alone, but the bitmap
     * references and the cached result are shared.
     */
    protected OlapAbstractAndtor(OlapAbstractAndtor other) {
        rowId = other.rowId;
        bitmaps = new CdSortedList<OlapBitmap>(OlapBitmapAggregation.COMPARATOR);
        bitmaps.addAll(other.bitmaps);
        cardinality = other.cardinality;
        asBitmap = other.asBitmap;
        noAdds = other.noAdds;
        addOneIdentity = other.addOneIdentity;
        isZeroBitmap = other.isZeroBitmap;
    }

    public void clear() {
        bitmaps.clear();
        cardinality = -1;
        asBitmap = null;
        noAdds = true;
        addOneIdentity = false;
        isZeroBitmap = false;
    }

    public void add(@Nullable OlapBitmap bitmap) {
        addForAnd(bitmap);
    }

    public void addForAnd(@Nullable OlapBitmap bitmap) {

        // Null operands never count as an add, and after an empty operand nothing can change the
        // result.
        if (isZeroBitmap || bitmap == null) {
            return;
        }

        noAdds = false;
        asBitmap = null;
        if (bitmap.isNoEmpty()) {
            addOneIdentity |= OlapOneBitmap.isOneBitmap(bitmap);
            // All ones is the identity of AND: adding all-ones and then B stores only B.
            if (!OlapOneBitmap.isOneBitmap(bitmap)) {
                bitmaps.add(bitmap);
                cardinality = -1;
            }
        } else {
            // An empty operand empties the whole AND, so stored operands are dropped and
            // cardinality is known to be 0.
            addOneIdentity = false;
            isZeroBitmap = true;
            cardinality = 0;
            bitmaps.clear();
        }
    }

    public boolean noAdds() {
        return noAdds;
    }

    /**
     * onApplied runs only when the walk reaches its end; a callback that stops early makes this
     * return false.
     */
    public final boolean apply(OlapBitmapCallback callback) {
        if (doApply(callback, true)) {
            return callback.onApplied();
        } else {
            return false;
        }
    }

    /**
     * True both after an empty operand and before any accepted add.
     */
    public boolean isZero() {
        return isZeroBitmap || noAdds;
    }

    public boolean isEmpty() {
        return !isNoEmpty();
    }

    public boolean isNoEmpty() {
        if (isZeroBitmap) {
            return false;
        }

        // Cheap answers come first: no stored bitmaps, one stored bitmap, or a known cardinality;
        // only otherwise does a walk run, and it stops at the first set bit.
        if (bitmaps.size() == 0) {
            return addOneIdentity;
        } else if (bitmaps.size() == 1) {
            return bitmaps.get(0).isNoEmpty();
        } else if (cardinality != -1) {
            return cardinality > 0;
        } else {
            NoEmptyCallBack noEmptyCallBack = new NoEmptyCallBack();
            doApply(noEmptyCallBack, false);
            return noEmptyCallBack.isNoEmpty;
        }
    }

    public long cardinality() {
        if (cardinality != -1) {
            return cardinality;
        } else {
            return calculateCardinality();
        }
    }

    private boolean doApply(OlapBitmapCallback callback, boolean sort) {
        boolean res;
        // With nothing stored but an all-ones operand seen, an all-ones bitmap is built from
        // rowId, which the constructors without a row id leave at -1, so that case throws.
        if (bitmaps.size() == 0) {
            if (addOneIdentity) {
                if (rowId == -1) {
                    throw new RuntimeException("internal error: missing row-id");
                }
                OlapBitmap bitmap = OlapBitmapFactory.createBitmapAllOnes(rowId);
                res = bitmap.apply(callback);
            } else {
                res = true;
            }
        } else if (bitmaps.size() == 1) {
            OlapBitmap bitmap = bitmaps.get(0);
            res = bitmap.apply(callback);
        } else {
            res = applyOnBitmaps(callback);
        }
        return res;
    }

    /**
     * Synchronized and rechecked so that concurrent callers compute the count once; a range adds
     * end minus start (10 to 15 adds 5) and a block adds its bit count.
     */
    private synchronized int calculateCardinality() {
        if (cardinality == -1) {
            final MutableInt mutableInt = new MutableInt();
            OlapBitmapCallback callback = new OlapBitmapCallback() {
                @Override
                public boolean onRange(int startRowId, int endRowId) {
                    mutableInt.add(endRowId - startRowId);
                    return true;
                }

                @Override
                public boolean onBlock(int blockStartRowId, int block) {
                    int count = ConciseMaths.bitCountForBlock(block);
                    mutableInt.add(count);
                    return true;
                }
            };
            this.apply(callback);
            cardinality = mutableInt.intValue();
        }
        return cardinality;
    }

    protected abstract boolean applyOnBitmaps(OlapBitmapCallback callback);

    public OlapBitmap asBitmap() {
        if (asBitmap == null) {
            return getAsBitmap();
        } else {
            return asBitmap;
        }
    }

    /**
     * Same double check as for cardinality; one stored bitmap is returned as the same reference,
     * not a copy.
     */
    private synchronized OlapBitmap getAsBitmap() {
        if (asBitmap == null) {
            int bitmapsSize = bitmaps.size();
            if (bitmapsSize == 0) {
                asBitmap = addOneIdentity ? OlapOneBitmap.INSTANCE : OlapBitmapFactory.createBitmapEmptyReadOnly();
            } else if (bitmapsSize == 1) {
                asBitmap = bitmaps.get(0);
            } else {
                asBitmap = calculateSingleBitmap();
            }
        }
        return asBitmap;
    }

    protected abstract OlapBitmap calculateSingleBitmap();

    public boolean noBitmaps() {
        return bitmaps.isEmpty();
    }

    public static abstract class BaseNoEmptyCallBack implements OlapBitmapCallback {

        public boolean isNoEmpty = false;
    }

    public static final class NoEmptyCallBack extends BaseNoEmptyCallBack {

        public NoEmptyCallBack() {
        }

        /**
         * Any range means the result is non-empty; returning false stops the walk.
         */
        public boolean onRange(int startRowId, int endRowId) {
            isNoEmpty = true;
            return false;
        }

        public boolean onBlock(int blockStartRowId, int block) {
            // The top bit of the block is masked off before testing; a zero remainder lets the
            // walk continue to the next block.
            if (0 != (block & 0x7FFFFFFF)) {
                isNoEmpty = true;
                return false;
            } else {
                return true;
            }
        }
    }
}
