package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapBottomCountBoundedSortedVTuples;
import rallemex.dorvefen.collection.OlapCountBoundedSortedVTuples;

import java.util.Comparator;

/**
 * DrilldownMemberBottom(set1, set2, count [, numeric expression [, RECURSIVE]]): the drilled
 * tuples are followed by their count children of lowest value.
 */
public class OlapDrilldownMemberBottomFunction extends OlapDrilldownMemberBoundedFunction {
  public static final String NAME = "DrilldownMemberBottom";

  public OlapDrilldownMemberBottomFunction() {
    super(NAME);
  }

  @Override
  public OlapCountBoundedSortedVTuples createSortedTuples(Comparator<String> stringComparator, int count) {
    // The bottom variant of the bounded structure: count limits the children kept per drilled
    // tuple, and the comparator orders string values.
    return new OlapBottomCountBoundedSortedVTuples(stringComparator, count);
  }
}
