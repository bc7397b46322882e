/*
 * Single shared bitmap meaning every row is set: getBit is always true, and returns its operand,
 * or returns itself and not gives Zero. Members that would need a concrete row list, such as
 * cardinality, last position, iteration, apply and andNot, throw, so callers test isOneBitmap
 * first, as OlapBitmapAggregation and RoaringBitmapOrTor do.
 */
package rallemex.dorvefen.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

public final class OlapOneBitmap extends OlapAbstractBitmap {
    /**
     * -1 means not yet measured; the first sizeOf call stores the estimate for all later calls.
     */
    private static long SHALLOW_SIZE_OF = -1;

    public static final OlapOneBitmap INSTANCE = new OlapOneBitmap();


    /**
     * Private so INSTANCE stays the only object and the identity test in isOneBitmap holds.
     */
    private OlapOneBitmap() {
    }

    public static boolean isOneBitmap(final OlapBitmap bitmap) {
        return bitmap == INSTANCE;
    }

    @Override
    public long sizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    public boolean isZero() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isNoEmpty() {
        return true;
    }

    @Override
    public boolean isReadOnlySingleton() {
        return false;
    }

    @Override
    public long cardinality() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public int getLastBitPos() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean getBit(int pos) {
        return true;
    }

    @Override
    public double sortOrder() {
        // Largest possible rank, so descending comparators put it first.
        return Double.MAX_VALUE;
    }

    @Override
    public OlapBitmapIterator getIterator() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean apply(final OlapBitmapCallback callback) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapBitmap or(OlapBitmap bitmap) {
        return this;
    }

    @Override
    public OlapBitmap and(OlapBitmap bitmap) {
        return bitmap;
    }

    @Override
    public OlapBitmap andNot(OlapBitmap bitmap) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapBitmap not(int lastBit) {
        // lastBit is ignored; the complement of all rows is always Zero.
        return OlapZeroBitmap.INSTANCE;
    }

    @Override
    public void setBit(int pos) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void appendBits(final OlapBitSet bits, final int pos) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public OlapOneBitmap compact() {
        return this;
    }

    @Override
    public String toString() {
        return "ONE";
    }

}
