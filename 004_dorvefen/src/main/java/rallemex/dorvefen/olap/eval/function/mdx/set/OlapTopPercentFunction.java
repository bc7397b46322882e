package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapSortedVTuples;
import rallemex.dorvefen.collection.OlapTopPercentBoundedSortedVTuples;

/**
 * Sorts a set and returns the top N elements whose cumulative total is at least a specified percentage.
 */
public class OlapTopPercentFunction extends OlapPercentBoundedSortedTuplesFunction {
  public static final String NAME = "TopPercent";

  public OlapTopPercentFunction() {
    super(NAME);
  }

  /**
   * value is the percentage read once from the second argument of the call.
   */
  @Override
  protected OlapSortedVTuples createSortedTuples(final double value) {
    // The threshold is a percentage of the cumulative total.
    return new OlapTopPercentBoundedSortedVTuples(value);
  }
}
