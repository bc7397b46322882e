package rallemex.dorvefen.olap.entity.tuple.dimensionality;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTupleDimensionalityFactory {
  /**
   * Shared by the blank tuple and the null entity, so it must never be modified through asBitSet.
   */
  private static final OlapTupleDimensionality EMPTY = new OlapTupleDimensionality(new OlapBitSet());

  /**
   * The blank tuple has no hierarchy.
   */
  public static OlapTupleDimensionality createForBlankTuple() {
    return EMPTY;
  }

  /**
   * The null (empty) entity, seen as a tuple, has no hierarchy.
   */
  public static OlapTupleDimensionality createForNullEntity() {
    return EMPTY;
  }

  public static OlapTupleDimensionality create(OlapMember[] members) {
    OlapBitSet bits = new OlapBitSet();
    for (OlapMember member : members) {
      // Members of the same hierarchy set the same bit. Such duplicates show only through
      // cardinality, which OlapTupleFactory checks.
      bits.set(member.getTupleDimensionalityIndex());
    }
    return new OlapTupleDimensionality(bits);
  }

  public static OlapTupleDimensionality create(@Nullable OlapTupleDimensionalityCache cache, OlapMember[] members) {
    OlapTupleDimensionality dimensionality = create(members);
    return cache == null ? dimensionality : cache.get(dimensionality);
  }

  /**
   * The union of both (either may be null, the other is then returned).
   */
  public static OlapTupleDimensionality createUnionEx(@Nullable OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dim1, @Nullable OlapTupleDimensionality dim2) {
    // When both are null, null is returned.
    if (dim1 == null) {
      return dim2;
    }
    // The identity test skips building a union when both are the same cached instance.
    if (dim2 == null || dim1 == dim2) {
      return dim1;
    }
    OlapTupleDimensionality union = dim1.union(dim2);
    return cache == null ? union : cache.get(union);
  }
}
