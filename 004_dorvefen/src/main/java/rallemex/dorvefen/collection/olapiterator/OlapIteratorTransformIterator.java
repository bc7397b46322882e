/*
 * Maps each element of a wrapped iterator through a transform, skipping elements the transform
 * maps to null and ending early once the transform's stop test fires. Dimensionality is fixed at
 * construction. It is taken from the source unless the transform says it changes it, in which case
 * the transform derives it from the source's. The size estimate is likewise derived by the
 * transform from the source estimate.
 */
package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.IOlapIteratorTransform;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

class OlapIteratorTransformIterator<T, V> extends OlapBaseIterator<V> {
  @Nullable private final OlapTupleDimensionality tupleDimensionality;
  private final OlapIterator<T>   iterator;
  private final IOlapIteratorTransform<? super T, V> transform;
  /**
   * Latches once the stop test fires, so later calls return null without reading the source; reset
   * clears it.
   */
  private boolean                 stop;

  public OlapIteratorTransformIterator(OlapIterator<T> iterator,
      IOlapIteratorTransform<? super T, V> transform) {
    super();
    this.iterator = iterator;
    this.transform = transform;
    if (!this.transform.isTransformingDimensionality()) {
      tupleDimensionality = this.iterator.getTupleDimensionality();
    } else {
      tupleDimensionality =
          this.transform.getTupleDimensionality(this.iterator.getTupleDimensionality());
    }
  }

  @Nullable @Override public OlapTupleDimensionality getTupleDimensionality() {
    return tupleDimensionality;
  }

  @Override public long fastEstimatedSize() {
    return transform.fastEstimatedSize(iterator.fastEstimatedSize());
  }

  @Override public boolean mightHaveCalcMember() {
    return iterator.mightHaveCalcMember();
  }

  @Override public void reset() {
    transform.reset();
    iterator.reset();
    stop = false;
  }

  @Override protected V safeNext() {
    if (stop) {
      return null;
    }
    T t;
    V v;
    do {
      t = iterator.next();
      if (t == null) {
        return null;
      }
      // Stop is checked before transforming, so the element that triggers it is dropped rather
      // than returned.
      if (transform.stop(t)) {
        stop = true;
        return null;
      }
    } while ((v = transform.transform(t)) == null);
    return v;
  }

  @Override public OlapIteratorTransformIterator<T, V> newInstance() {
    // The transform is copied along with the source, so per-pass transform state is not shared.
    return new OlapIteratorTransformIterator<T, V>(iterator.newInstance(),
        transform.newInstance());
  }
}
