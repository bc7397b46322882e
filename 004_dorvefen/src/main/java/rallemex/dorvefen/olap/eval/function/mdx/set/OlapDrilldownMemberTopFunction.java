package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapCountBoundedSortedVTuples;
import rallemex.dorvefen.collection.OlapTopCountBoundedSortedVTuples;

import java.util.Comparator;

/**
 * DrilldownMemberTop(set1, set2, count [, numeric expression [, RECURSIVE]]): the drilled tuples
 * are followed by their count children of highest value.
 */
public class OlapDrilldownMemberTopFunction extends OlapDrilldownMemberBoundedFunction {
  public static final String NAME = "DrilldownMemberTop";

  public OlapDrilldownMemberTopFunction() {
    super(NAME);
  }

  @Override
  public OlapCountBoundedSortedVTuples createSortedTuples(Comparator<String> stringComparator, int count) {
    // The top variant of the bounded structure: count limits the children kept per drilled tuple,
    // and the comparator orders string values.
    return new OlapTopCountBoundedSortedVTuples(stringComparator, count);
  }
}
