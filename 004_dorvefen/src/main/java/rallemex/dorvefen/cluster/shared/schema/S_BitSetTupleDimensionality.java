package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

/**
 * Hierarchies as a bit set of their tuple dimensionality indexes.
 */
public class S_BitSetTupleDimensionality implements S_TupleDimensionality {

    /**
     * No hierarchy at all; must not be modified.
     */
    public static final S_BitSetTupleDimensionality ZERO = new S_BitSetTupleDimensionality();

    private final OlapBitSet bits;

    public S_BitSetTupleDimensionality() {
        this.bits = new OlapBitSet();
    }

    /**
     * Bit b of word ww becomes index ww * 64 + b. For example, words {0b101, 1} set 0, 2 and 64.
     */
    public S_BitSetTupleDimensionality(long[] words) {
        this.bits = new OlapBitSet();
        for (int ww = 0; ww < words.length; ww++) {
            long word = words[ww];
            while (word != 0) {
                int bit = Long.numberOfTrailingZeros(word);
                bits.set(ww * 64 + bit);
                // Clears the lowest set bit, so the loop runs once per set bit.
                word &= word - 1;
            }
        }
    }

    /**
     * Takes the given set as its own without copying it.
     */
    private S_BitSetTupleDimensionality(OlapBitSet bits) {
        this.bits = bits;
    }

    public void set(int hierIdx) {
        bits.set(hierIdx);
    }

    public boolean get(int hierIdx) {
        return bits.get(hierIdx);
    }

    @Override
    public OlapBitSet asBitSet() {
        // Returns the internal set itself, so a caller that changes it changes this dimensionality
        // too (ZERO included).
        return bits;
    }

    @Override
    public boolean isEmpty() {
        return bits.isEmpty();
    }

    @Override
    public boolean isIn(S_MemberDef member) {
        return bits.get(member.getHierIdx());
    }

    @Override
    public S_TupleDimensionality and(S_TupleDimensionality other) {
        // Builds a fresh set, so neither operand changes and ZERO stays empty.
        OlapBitSet res = new OlapBitSet();
        res.or(bits);
        res.and(other.asBitSet());
        return new S_BitSetTupleDimensionality(res);
    }

    @Override
    public S_TupleDimensionality union(S_TupleDimensionality other) {
        OlapBitSet res = new OlapBitSet();
        res.or(bits);
        res.or(other.asBitSet());
        return new S_BitSetTupleDimensionality(res);
    }

    @Override
    public int cardinality() {
        return bits.cardinality();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof S_BitSetTupleDimensionality && bits.equals(((S_BitSetTupleDimensionality) o).bits);
    }

    @Override
    public int hashCode() {
        return bits.hashCode();
    }

    @Override
    public String toString() {
        return bits.toString();
    }
}
