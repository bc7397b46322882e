/*
 * Buffers one element ahead of a wrapped iterator, so callers can peek at the next element through
 * lookahead() without consuming it.
 */
package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class OlapLookaheadIterator<T> extends OlapBaseIterator<T> {

  private final OlapIterator<T> iterator;
  /**
   * Holds the element the next safeNext will return, and is null once the source is exhausted.
   * Only reset fills it at first, so reset must be called before iterating or peeking.
   */
  private T                     lookahead;

  public OlapLookaheadIterator(OlapIterator<T> iterator) {
    super();
    this.iterator = iterator;
  }

  @Nullable @Override public OlapTupleDimensionality getTupleDimensionality() {
    return iterator.getTupleDimensionality();
  }

  @Override public long fastEstimatedSize() {
    return iterator.fastEstimatedSize();
  }

  @Override public boolean mightHaveCalcMember() {
    return iterator.mightHaveCalcMember();
  }

  @Override public boolean isMembersCrossjoin() {
    return iterator.isMembersCrossjoin();
  }

  @Override public void reset() {
    iterator.reset();
    lookahead = iterator.next();
  }

  @Override protected T safeNext() {
    // Returns the buffered element and refills the buffer from the source, keeping the source one
    // step ahead.
    T tmp = lookahead;
    lookahead = iterator.next();
    return tmp;
  }

  @Nullable public T lookahead() {
    return lookahead;
  }

  @Override public OlapIterator<T> newInstance() {
    return new OlapLookaheadIterator<T>(iterator.newInstance());
  }
}
