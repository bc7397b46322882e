package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapBottomPercentBoundedSortedVTuples;
import rallemex.dorvefen.collection.OlapSortedVTuples;

/**
 * Sorts a set and returns the bottom N elements whose cumulative total is at least a specified percentage.
 */
public class OlapBottomPercentFunction extends OlapPercentBoundedSortedTuplesFunction {
  public static final String NAME = "BottomPercent";

  public OlapBottomPercentFunction() {
    super(NAME);
  }

  @Override
  protected OlapSortedVTuples createSortedTuples(final double value) {
    // The threshold is a percentage of the cumulative total.
    return new OlapBottomPercentBoundedSortedVTuples(value);
  }
}
