/*
 * Immutable bitmap holding one row id, point. Queries, iteration and apply work from that single
 * value; or, and, andNot and every mutator throw, while not builds a mutable bitmap from the point
 * and complements that. Equality and hash use the point only.
 */
package rallemex.dorvefen.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

public class OlapSingletonBitmapReadOnly extends OlapAbstractBitmap {
    /**
     * -1 until the first sizeOf call caches the estimate, shared by all instances.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final int point;

    public OlapSingletonBitmapReadOnly(final int pos) {
        this.point = pos;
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
        return true;
    }

    @Override
    public long cardinality() {
        return 1;
    }

    @Override
    public int getLastBitPos() {
        return point;
    }

    @Override
    public boolean getBit(final int pos) {
        return pos == point;
    }

    @Override
    public double sortOrder() {
        return 0;
    }

    @Override
    public OlapBitmapIterator getIterator() {
        return new OlapBitmapIterator() {
            // Set once the point has been handed out or skipped, so later next calls return -1
            // until reset.
            boolean done = false;

            public void reset() { done = false; }

            public int next() {
                if ( !done ) {
                    done = true;
                    return point;
                }
                return -1;
            }

            // Returns point if pos <= point, else -1; e.g. point 7 gives 7 for moveTo(3) and -1
            // for moveTo(8). next then yields -1.
            public int moveTo(int pos) {
                done = true;
                return pos <= point ? point : -1;
            }
        };
    }

    @Override
    public final boolean apply(final OlapBitmapCallback callback) {
        // onPoint reports the range point to point+1; onApplied runs only when the callback did
        // not stop, and apply returns false on a stop.
        if ( callback.onPoint(point) ) {
            return callback.onApplied();
        }
        return false;
    }

    @Override
    public OlapBitmap or(OlapBitmap bitmap) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapBitmap and(OlapBitmap bitmap) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapBitmap andNot(OlapBitmap bitmap) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapBitmap not(int lastBit) {
        // Delegates the complement to a fresh factory bitmap holding just the point.
        final OlapBitmap bitmap = OlapBitmapFactory.createBitmap();
        bitmap.setBit(point);
        return bitmap.not(lastBit);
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
    public OlapSingletonBitmapReadOnly compact() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        OlapSingletonBitmapReadOnly that = (OlapSingletonBitmapReadOnly) o;
        // Compares the point only, while compareTo in the base class orders by unique id, so two
        // equal singletons still compare nonzero.
        return point == that.point;
    }

    @Override
    public int hashCode() {
        return point;
    }
}
