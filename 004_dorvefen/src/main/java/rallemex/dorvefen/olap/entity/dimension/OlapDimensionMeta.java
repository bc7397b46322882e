package rallemex.dorvefen.olap.entity.dimension;

import java.util.List;

/**
 * A dimension of a cube with the (authorized) measure groups it indexes, for the reporting
 * meta-information.
 */
public class OlapDimensionMeta {
  public final OlapDimension dimension;
  public final List<String> measureGroupNames;
  public final List<String> measureGroupCaptions;

  /**
   * The lists are stored as given, not copied, so they stay mutable even though the fields are
   * final.
   */
  public OlapDimensionMeta(OlapDimension dimension, List<String> measureGroupNames, List<String> measureGroupCaptions) {
    this.dimension = dimension;
    this.measureGroupNames = measureGroupNames;
    this.measureGroupCaptions = measureGroupCaptions;
  }
}
