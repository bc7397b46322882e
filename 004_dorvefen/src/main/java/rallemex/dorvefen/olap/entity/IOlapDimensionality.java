package rallemex.dorvefen.olap.entity;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * A set of dimensions.
 */
public interface IOlapDimensionality {
  boolean isIn(OlapDimension dimension);

  boolean isIn(OlapMember member);

  /**
   * The number of dimensions in the set.
   */
  int cardinality();
}
