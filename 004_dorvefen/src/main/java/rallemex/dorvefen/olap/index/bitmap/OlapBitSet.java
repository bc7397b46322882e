package rallemex.dorvefen.olap.index.bitmap;

import java.util.BitSet;

/**
 * Uncompressed bit set (dimensionalities, small batches of rows).
 */
public class OlapBitSet extends BitSet {

    public OlapBitSet() {
    }

    public OlapBitSet(int nbits) {
        super(nbits);
    }

    /**
     * Sized to the copy's length (one past its highest set bit) and then ORed, so it starts with
     * exactly the bits of the copy.
     */
    public OlapBitSet(BitSet copy) {
        super(copy.length());
        or(copy);
    }

    /**
     * A new bit set with the bits set in both.
     */
    public static OlapBitSet and(OlapBitSet bits1, OlapBitSet bits2) {
        // Starts empty, ORs in bits1 and then ANDs with bits2, so neither argument is modified.
        OlapBitSet and = new OlapBitSet();
        and.or(bits1);
        and.and(bits2);
        return and;
    }
}
