/*
 * Gives each bitmap a distinct id from one shared atomic counter, orders bitmaps by that id, and
 * prints set row ids from the ranges that apply reports.
 */
package rallemex.dorvefen.olap.index.bitmap;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class OlapAbstractBitmap implements OlapBitmap {
    private static final AtomicLong UNIQUE_IDS = new AtomicLong();

    private final long uniqueId   = UNIQUE_IDS.getAndIncrement();


    protected OlapAbstractBitmap() {
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public int compareTo(final OlapBitmap other) {
        int comp = Long.compare(uniqueId, other.getUniqueId());
        if ( comp == 0 ) {
            // A tie means the same object or an id not drawn from this counter; identity hashes
            // then decide.
            comp = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
        }
        return comp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final AtomicInteger count = new AtomicInteger(0);
        apply((startRowId, endRowId) -> {
            for ( int ii=startRowId; ii<endRowId; ii++ ) {
                if ( count.get() > 0 ) {
                    sb.append(",");
                }
                count.incrementAndGet();
                sb.append(ii);
            }
            // Checked once per range, so output stops after the range that reaches 64 ids; a
            // single range 0 to 100 still prints all 100.
            return count.get() < 64;
        });
        return sb.toString();
    }
}
