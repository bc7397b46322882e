package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A materialized set.
 */
public class OlapListTupleSet<T extends OlapTuple> extends OlapTupleSet<T> {
  private static final long serialVersionUID = 1L;

  private final List<T> tuples;
  @Nullable
  private final OlapTupleDimensionality dimensionality;

  public OlapListTupleSet(List<T> tuples, @Nullable OlapTupleDimensionality dimensionality) {
    this.tuples = tuples;
    // An explicit dimensionality wins. Otherwise it comes from the first tuple, and it stays null
    // for an empty list given none.
    this.dimensionality = dimensionality != null || tuples.isEmpty() ? dimensionality : tuples.get(0).getTupleDimensionality();
  }

  public OlapListTupleSet(List<T> tuples) {
    this(tuples, null);
  }

  public List<T> getTuples() {
    // This is the backing list itself, not a copy.
    return tuples;
  }

  public int size() {
    return tuples.size();
  }

  public boolean isEmpty() {
    return tuples.isEmpty();
  }

  public T getItem(int index) {
    return tuples.get(index);
  }

  public T get(int index) {
    return tuples.get(index);
  }

  @Override
  public OlapIterator<T> getIterator(boolean newInstance) {
    // newInstance is ignored, and every call goes through OlapIteratorFactory.instance on the
    // list.
    return OlapIteratorFactory.instance(tuples);
  }

  @Override
  @Nullable
  public OlapTupleDimensionality getTupleDimensionality() {
    return dimensionality;
  }

  @Override
  public long fastEstimatedSize() {
    return tuples.size();
  }

  @Override
  public boolean _isEmpty() {
    return tuples.isEmpty();
  }

  @Override
  public int _sizeSlow() {
    return tuples.size();
  }

  @Override
  public T _getSlow(int index) {
    return tuples.get(index);
  }

  @Override
  public OlapListTupleSet<T> asTupleList() {
    // The set is already materialized, so it is returned without copying.
    return this;
  }
}
