package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Set of the tuples of an iterator (evaluated lazily when walked).
 */
public class OlapIteratorTupleSet<T extends OlapTuple> extends OlapTupleSet<T> {
  private static final long serialVersionUID = 1L;

  private final OlapIterator<T> iterator;

  public OlapIteratorTupleSet(OlapIterator<T> iterator) {
    this.iterator = iterator;
  }

  @Override
  public OlapIterator<T> getIterator(boolean newInstance) {
    // Without newInstance, every caller gets the same iterator and so shares its position.
    return newInstance ? iterator.newInstance() : iterator;
  }
}
