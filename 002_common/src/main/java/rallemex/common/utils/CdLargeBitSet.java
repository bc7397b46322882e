/*
 * Sparse bit set indexed by long positions: the bits above the low 18 pick a page, and the low 18
 * bits pick a bit inside that page's CdBitSet. A page is created by the first set that touches it,
 * and get on a missing page returns false.
 */
package rallemex.common.utils;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TObjectProcedure;

import org.apache.commons.lang.mutable.MutableInt;

public class CdLargeBitSet {
    private final static int BITS = 18;
    /**
     * MASK is 2^18 − 1 = 262143, so position 262145 lands in page 1 at offset 1.
     */
    private final static int MASK = (1 << BITS) - 1;

    private final TLongObjectHashMap<CdBitSet> map = new TLongObjectHashMap<>();

    public void set(long pos) {
        long page = getPage(pos);
        CdBitSet bitSet = map.get(page);
        if (bitSet == null) {
            bitSet = new CdBitSet();
            map.put(page, bitSet);
        }
        int posInPage = (int) (pos & MASK);
        bitSet.set(posInPage);
    }

    public boolean get(long pos) {
        long page = getPage(pos);
        CdBitSet bitSet = map.get(page);
        if (bitSet == null) {
            return false;
        } else {
            int posInPage = (int) (pos & MASK);
            return bitSet.get(posInPage);
        }
    }

    private static long getPage(long pos) {
        // Arithmetic shift, so negative positions map to negative page keys.
        return pos >> BITS;
    }

    public int cardinality() {
        MutableInt anInt = new MutableInt(0);
        map.forEachValue(new TObjectProcedure<CdBitSet>() {
            @Override
            public boolean execute(CdBitSet b) {
                // A mutable counter is needed because the anonymous callback cannot assign a
                // local; returning true keeps the iteration going over every page.
                anInt.add(b.cardinality());
                return true;
            }
        });
        return anInt.intValue();
    }
}
