package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapBottomSumBoundedSortedVTuples;
import rallemex.dorvefen.collection.OlapSortedVTuples;

/**
 * Sorts a set and returns the bottom N elements of a set whose cumulative total is at least a specified value.
 */
public class OlapBottomSumFunction extends OlapSumBoundedSortedTuplesFunction {
  public static final String NAME = "BottomSum";

  public OlapBottomSumFunction() {
    super(NAME);
  }

  @Override
  protected OlapSortedVTuples createSortedTuples(final double value) {
    // The threshold is an absolute cumulative total.
    return new OlapBottomSumBoundedSortedVTuples(value);
  }
}
