package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * The iterator without element.
 */
public class OlapEmptyIterator<T> extends OlapBaseIterator<T> {

  /**
   * One raw instance serves every element type, since it holds no state and never returns an
   * element.
   */
  @SuppressWarnings("rawtypes")
  public static final OlapEmptyIterator INSTANCE = new OlapEmptyIterator();

  @Nullable
  @Override
  protected T safeNext() {
    return null;
  }

  @Override
  public void reset() {
  }

  @Override
  public OlapEmptyIterator<T> newInstance() {
    // With no position to keep, the same instance stands for a fresh walk.
    return this;
  }

  @Override
  public boolean _isEmpty() {
    return true;
  }

  @Override
  public int _sizeSlow() {
    return 0;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return null;
  }

  @Override
  public long fastEstimatedSize() {
    return 0;
  }

  @Override
  public boolean mightHaveCalcMember() {
    return false;
  }
}
