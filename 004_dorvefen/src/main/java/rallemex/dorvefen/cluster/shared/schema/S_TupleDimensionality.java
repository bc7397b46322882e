/*
 * A set-like tuple dimensionality that can be read as an OlapBitSet, tested for a member,
 * intersected, unioned and counted.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

public interface S_TupleDimensionality {

    OlapBitSet asBitSet();

    boolean isEmpty();

    boolean isIn(S_MemberDef member);

    S_TupleDimensionality and(S_TupleDimensionality other);

    S_TupleDimensionality union(S_TupleDimensionality other);

    int cardinality();

}
