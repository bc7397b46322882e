package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapTopCountBoundedSortedVTuples;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

import java.util.Comparator;

/**
 * Returns the top N tuples of a set; without a sorting expression, the first N tuples of the set.
 */
public class OlapTopCountFunction extends OlapCountBoundedSortedTuplesFunction {
  public static final String NAME = "TopCount";

  public OlapTopCountFunction() {
    super(NAME);
  }

  /**
   * This is used only when the call has no sort expression, so no value is evaluated for any
   * tuple.
   */
  @Override
  protected OlapNonScalarEntity doEvalWithNoSorting(OlapTupleSet set, int count) {
    // Without a sort expression the result is the first count tuples, in set order.
    return set.limit(count);
  }

  @Override
  protected OlapTopCountBoundedSortedVTuples createSortedTuples(Comparator<String> stringComparator, int count) {
    // Keeps only count tuples during sorting, so the whole set is never held.
    return new OlapTopCountBoundedSortedVTuples(stringComparator, count);
  }
}
