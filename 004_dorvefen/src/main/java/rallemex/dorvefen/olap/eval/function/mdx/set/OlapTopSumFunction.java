package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapSortedVTuples;
import rallemex.dorvefen.collection.OlapTopSumBoundedSortedVTuples;

/**
 * Sorts a set and returns the top N elements of a set whose cumulative total is at least a specified value.
 */
public class OlapTopSumFunction extends OlapSumBoundedSortedTuplesFunction {
  public static final String NAME = "TopSum";

  public OlapTopSumFunction() {
    super(NAME);
  }

  /**
   * value is the sum read once from the second argument of the call.
   */
  @Override
  protected OlapSortedVTuples createSortedTuples(final double value) {
    // The threshold is an absolute cumulative total.
    return new OlapTopSumBoundedSortedVTuples(value);
  }
}
