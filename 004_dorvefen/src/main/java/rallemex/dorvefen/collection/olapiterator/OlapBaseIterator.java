package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the iterators: next() is safeNext(); the slow accessors walk a new instance, so the
 * position of this iterator is left as it is.
 */
public abstract class OlapBaseIterator<T> implements OlapIterator<T> {

  protected OlapBaseIterator() {
  }

  /**
   * The next element, null at the end.
   */
  @Nullable
  protected abstract T safeNext();

  @Nullable
  @Override
  public T next() {
    return safeNext();
  }

  @Override
  public boolean _isEmpty() {
    // Works on a new instance so that this iterator's position does not move.
    OlapIterator<T> iterator = newInstance();
    iterator.reset();
    // A null element marks the end, so a null can never be returned as an element.
    return iterator.next() == null;
  }

  @Override
  public int _sizeSlow() {
    OlapIterator<T> iterator = newInstance();
    iterator.reset();
    int size = 0;
    while (iterator.next() != null) {
      size++;
    }
    return size;
  }

  @Nullable
  @Override
  public T _getSlow(int index) {
    OlapIterator<T> iterator = newInstance();
    iterator.reset();
    T element = null;
    // The index is 0-based: index 2 takes three next() calls. A negative index never enters the
    // loop and returns null.
    for (int ii = 0; ii <= index; ii++) {
      element = iterator.next();
      if (element == null) {
        return null;
      }
    }
    return element;
  }

  /**
   * Without a cheaper estimate, the elements are counted.
   */
  @Override
  public long fastEstimatedSize() {
    // Walks every element, so the cost is linear in the size.
    return _sizeSlow();
  }

  @Override
  public boolean isMemberIterator() {
    return false;
  }

  @Override
  public boolean isMembersCrossjoin() {
    return false;
  }

  @Override
  public boolean isCacheUseless() {
    return false;
  }

  @Nullable
  @Override
  public List<OlapMember> tryExtractMeasures(OlapHierarchy hierarchy) {
    return null;
  }

  @Override
  public boolean isCrossjoin() {
    return false;
  }

  @Override
  public List<List<T>> asCrossjoinMaterializedTuples() {
    return OlapIterator.asCrossjoinMaterializedTuples(newInstance());
  }
}
