package rallemex.dorvefen.collection.olapiterator.cache;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapBaseIterator;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the elements read from the underlying iterator, up to MAX_BUFFER_SIZE of them: once the
 * underlying iterator has been read to its end within that limit, the next walks replay the kept
 * elements instead of computing them again.
 */
public class OlapCachingIterator<T> extends OlapBaseIterator<T> {

  /**
   * Set from the engine configuration.
   */
  public static int MAX_BUFFER_SIZE = 10_000;

  private final OlapIterator<T> iterator;
  private final List<T> buffer = new ArrayList<>();
  /**
   * Set once a walk reached the end without overflow; from then on the underlying iterator is not
   * read again, even after reset.
   */
  private boolean complete;
  /**
   * More than MAX_BUFFER_SIZE elements came in this walk; the buffer was dropped and nothing is
   * kept until a reset.
   */
  private boolean overflow;
  private int pos;

  public OlapCachingIterator(OlapIterator<T> iterator) {
    this.iterator = iterator;
  }

  @Override
  public void reset() {
    pos = 0;
    // Once complete, reset only rewinds the replay; otherwise the buffering walk starts over.
    if (!complete) {
      buffer.clear();
      overflow = false;
      iterator.reset();
    }
  }

  @Nullable
  @Override
  protected T safeNext() {
    if (complete) {
      return pos < buffer.size() ? buffer.get(pos++) : null;
    }
    T element = iterator.next();
    if (element == null) {
      // An overflowed walk never completes, so every later walk reads the underlying iterator
      // again.
      complete = !overflow;
      return null;
    }
    if (!overflow) {
      // Exactly MAX_BUFFER_SIZE elements fit: with 10_000, the 10_001st element turns overflow on.
      // The field is read on each add, so changing it affects iterators already running.
      if (buffer.size() < MAX_BUFFER_SIZE) {
        buffer.add(element);
      } else {
        overflow = true;
        buffer.clear();
      }
    }
    pos++;
    return element;
  }

  @Override
  public OlapIterator<T> newInstance() {
    // The copy starts with an empty buffer of its own; this cache is not shared.
    return new OlapCachingIterator<>(iterator.newInstance());
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return iterator.getTupleDimensionality();
  }

  @Override
  public long fastEstimatedSize() {
    return iterator.fastEstimatedSize();
  }

  @Override
  public boolean mightHaveCalcMember() {
    return iterator.mightHaveCalcMember();
  }
}
