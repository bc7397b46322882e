package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapBottomCountBoundedSortedVTuples;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

import java.util.Comparator;

/**
 * Returns the bottom N tuples of a set; without a sorting expression, the last N tuples of the set.
 */
public class OlapBottomCountFunction extends OlapCountBoundedSortedTuplesFunction {
  public static final String NAME = "BottomCount";

  public OlapBottomCountFunction() {
    super(NAME);
  }

  @Override
  protected OlapNonScalarEntity doEvalWithNoSorting(OlapTupleSet set, int count) {
    // Without a sort expression the result is the last count tuples, in set order.
    return set.tail(count);
  }

  @Override
  protected OlapBottomCountBoundedSortedVTuples createSortedTuples(Comparator<String> stringComparator, int count) {
    // Keeps only count tuples during sorting, so the whole set is never held.
    return new OlapBottomCountBoundedSortedVTuples(stringComparator, count);
  }
}
