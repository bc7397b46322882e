package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class OlapSetFactory {
  /**
   * One shared empty set serves every tuple type. Since it holds no tuple, the unchecked cast in
   * empty() never hands out an element of the wrong type.
   */
  private static final OlapListTupleSet<?> EMPTY = new OlapListTupleSet<>(Collections.emptyList(), null);

  @SuppressWarnings("unchecked")
  public static <T extends OlapTuple> OlapListTupleSet<T> empty() {
    return (OlapListTupleSet<T>) EMPTY;
  }

  public static <T extends OlapTuple> OlapListTupleSet<T> singleton(T tuple) {
    return new OlapListTupleSet<>(Collections.singletonList(tuple), tuple.getTupleDimensionality());
  }

  public static <T extends OlapTuple> OlapListTupleSet<T> instance(T tuple) {
    return singleton(tuple);
  }

  public static <T extends OlapTuple> OlapListTupleSet<T> instance(List<T> tuples) {
    return new OlapListTupleSet<>(tuples, null);
  }

  public static <T extends OlapTuple> OlapListTupleSet<T> instance(T[] tuples) {
    // Arrays.asList wraps the array rather than copying it, so later writes to the array show up
    // in the set.
    return new OlapListTupleSet<>(Arrays.asList(tuples), null);
  }

  public static <T extends OlapTuple> OlapTupleSet<T> instance(OlapIterator<T> iterator) {
    return new OlapIteratorTupleSet<>(iterator);
  }

  /**
   * The tuples of the set accepted by the filter.
   */
  public static <T extends OlapTuple> OlapTupleSet<T> instance(OlapTupleFilter filter, OlapTupleSet<T> set) {
    // The filter runs lazily over the set's shared iterator, not over a new instance.
    return new OlapIteratorTupleSet<>(OlapIteratorFactory.filter(set.getIterator(false), filter.asOlapTupleIteratorFilter()));
  }
}
