/*
 * Single shared bitmap with no rows set. It is neutral for OR and absorbs AND, so those return the
 * operand or itself; not builds an all-ones bitmap of lastBit via the factory. Iteration yields -1
 * at once and apply only signals onApplied, so callbacks see no ranges.
 */
package rallemex.dorvefen.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

public final class OlapZeroBitmap extends OlapAbstractBitmap {
    /**
     * -1 until the first sizeOf call caches the estimate.
     */
    private static long SHALLOW_SIZE_OF = -1;

    public static final OlapZeroBitmap INSTANCE = new OlapZeroBitmap();


    /**
     * Private so INSTANCE is the only object.
     */
    private OlapZeroBitmap() {
    }

    @Override
    public long sizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    public boolean isZero() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isNoEmpty() {
        return false;
    }

    @Override
    public boolean isReadOnlySingleton() {
        return false;
    }

    @Override
    public long cardinality() {
        return 0;
    }

    @Override
    public int getLastBitPos() {
        // -1 means there is no set bit.
        return -1;
    }

    @Override
    public boolean getBit(final int pos) {
        return false;
    }

    @Override
    public double sortOrder() {
        // Lowest possible rank, so descending comparators put it last.
        return -Double.MAX_VALUE;
    }

    @Override
    public OlapBitmapIterator getIterator() {
        return new OlapBitmapIterator() {
            public void reset() {
            }

            public int next() {
                return -1;
            }

            public int moveTo(int pos) {
                return -1;
            }
        };
    }

    @Override
    public boolean apply(final OlapBitmapCallback callback) {
        // Returns the callback's onApplied result, true by default, so an empty walk counts as
        // completed.
        return callback.onApplied();
    }

    @Override
    public OlapBitmap or(final OlapBitmap bitmap) {
        return bitmap;
    }

    @Override
    public OlapBitmap and(final OlapBitmap bitmap) {
        return this;
    }

    @Override
    public OlapBitmap andNot(final OlapBitmap bitmap) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapBitmap not(final int lastBit) {
        return OlapBitmapFactory.createBitmapAllOnes(lastBit);
    }

    @Override
    public void setBit(int pos) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void appendBits(final OlapBitSet bits, final int pos) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapZeroBitmap compact() {
        return this;
    }

    @Override
    public String toString() {
        return "ZERO";
    }

}
