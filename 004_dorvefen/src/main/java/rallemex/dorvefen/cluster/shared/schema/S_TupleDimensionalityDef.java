/*
 * Wraps an S_BitSetTupleDimensionality built from the words of an OlapTupleDimensionality.
 * Equality and hashing delegate to that bit set, so two definitions with the same bits are equal
 * and can serve as the same map key.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class S_TupleDimensionalityDef {

    private S_BitSetTupleDimensionality tupleDimensionality;

    public S_TupleDimensionalityDef(OlapTupleDimensionality tupleDimensionality) {
        this.tupleDimensionality = new S_BitSetTupleDimensionality(tupleDimensionality.getWords());
    }

    @Nullable
    public static S_TupleDimensionalityDef create(@Nullable OlapTupleDimensionality tupleDimensionality) {
        // A null source yields null, so callers must allow for a missing definition.
        if (tupleDimensionality == null) {
            return null;
        }

        return new S_TupleDimensionalityDef(tupleDimensionality);
    }

    public S_BitSetTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    public boolean isIn(int hierIdx) {
        // True when the bit at hierIdx is set in the wrapped bit set.
        return tupleDimensionality.get(hierIdx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof S_TupleDimensionalityDef && tupleDimensionality.equals(((S_TupleDimensionalityDef) o).tupleDimensionality);
    }

    @Override
    public int hashCode() {
        return tupleDimensionality.hashCode();
    }

}
