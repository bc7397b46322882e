package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * The neutral element of the set operations (e.g. crossjoin with it gives the other set): it has
 * no tuple.
 */
public class OlapNeutralTupleSet extends OlapTupleSet<OlapTuple> {
  private static final long serialVersionUID = 1L;

  /**
   * The constructor is private, so this is the only instance. isNeutralElement tells it apart from
   * an ordinary empty set, which also has no tuple.
   */
  public static final OlapNeutralTupleSet INSTANCE = new OlapNeutralTupleSet();

  private OlapNeutralTupleSet() {
  }

  @Override
  public OlapIterator<OlapTuple> getIterator(boolean newInstance) {
    return OlapIteratorFactory.empty();
  }

  @Override
  public boolean isNeutralElement() {
    return true;
  }

  @Override
  public String getFriendlyTypeName() {
    return "neutral set";
  }
}
