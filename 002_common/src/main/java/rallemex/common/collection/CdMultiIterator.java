package rallemex.common.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the iterators one after the other; single use.
 */
public class CdMultiIterator<T> implements Iterator<T>, Iterable<T> {

  private final Iterator<T>[] iterators;
  private int current;

  public CdMultiIterator(final Iterator<T>[] iterators) {
    this.iterators = iterators;
  }

  @Override
  public boolean hasNext() {
    // Exhausted iterators are skipped for good: current never goes back.
    while (current < iterators.length) {
      if (iterators[current].hasNext()) {
        return true;
      }
      current++;
    }
    return false;
  }

  @Override
  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return iterators[current].next();
  }

  @Override
  public Iterator<T> iterator() {
    // Returns itself, so a second for-each over the same instance yields nothing.
    return this;
  }
}
