/*
 * Limits a wrapped iterator to its first count elements, counting the elements handed out in pos.
 * Reset clears pos together with the wrapped iterator. Size answers are capped by count: the
 * estimate reports count itself, and the exact size is the smaller of count and the wrapped size.
 */
package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

class OlapHeadIterator<T> extends OlapBaseIterator<T> {
  private final OlapIterator<T> iterator;
  private final int             count;
  private int                   pos;

  OlapHeadIterator(OlapIterator<T> iterator, int count) {
    super();
    this.iterator = iterator;
    this.count = count;
  }

  @Nullable @Override public OlapTupleDimensionality getTupleDimensionality() {
    return iterator.getTupleDimensionality();
  }

  @Override public long fastEstimatedSize() {
    return count;
  }

  @Override public boolean mightHaveCalcMember() {
    return iterator.mightHaveCalcMember();
  }

  @Override public void reset() {
    iterator.reset();
    pos = 0;
  }

  @Override protected T safeNext() {
    // Once count elements have been handed out, returns null without reading the source. With a
    // count of zero or less, nothing is ever returned.
    if (pos >= count) {
      return null;
    }
    T t = iterator.next();
    pos++;
    return t;
  }

  @Override public boolean _isEmpty() {
    return count <= 0 || iterator._isEmpty();
  }

  @Override public int _sizeSlow() {
    return Math.min(count, iterator._sizeSlow());
  }

  @Override public OlapHeadIterator<T> newInstance() {
    return new OlapHeadIterator<T>(iterator.newInstance(), count);
  }

  @Override public OlapIterator<T> head(int count) {
    // Nested heads collapse into one: head(10) on a head of 5 gives a head of 5 over a fresh copy
    // of the source.
    return new OlapHeadIterator<T>(iterator.newInstance(), Math.min(this.count, count));
  }
}
