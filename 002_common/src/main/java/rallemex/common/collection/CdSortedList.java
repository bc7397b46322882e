package rallemex.common.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A sorted list backed by an array list, or by the list a subclass gives (CdPaginatedSortedList: a CdPaginatedList).
 */
public class CdSortedList<T> extends AbstractList<T> implements CdISortedList<T> {

  private final Comparator<? super T> comparator;
  /**
   * Always sorted by the comparator. set and add at an index are not overridden, so AbstractList
   * makes them throw UnsupportedOperationException.
   */
  private final List<T> items;

  public CdSortedList(final Comparator<? super T> comparator) {
    this(comparator, 10);
  }

  public CdSortedList(final Comparator<? super T> comparator, final int capacity) {
    this(comparator, new ArrayList<>(capacity));
  }

  /**
   * The items are kept in the given (empty) list.
   */
  protected CdSortedList(final Comparator<? super T> comparator, final List<T> items) {
    // The given list must be empty, since its items are assumed sorted.
    this.comparator = comparator;
    this.items = items;
  }

  @Override
  public boolean add(final T item) {
    // Equal items keep their insertion order, a new one going after those already there.
    int low = 0;
    int high = items.size();
    // fast path: appending in order
    if (high == 0 || comparator.compare(items.get(high - 1), item) <= 0) {
      items.add(item);
      modCount++;
      return true;
    }
    // Upper bound search: on equal items (<= 0) it moves right, so low ends after the last equal
    // item.
    while (low < high) {
      final int mid = (low + high) >>> 1;
      if (comparator.compare(items.get(mid), item) <= 0) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    items.add(low, item);
    modCount++;
    return true;
  }

  @Override
  public boolean addAll(final Collection<? extends T> other) {
    for (final T item : other) {
      add(item);
    }
    // Each add always inserts, so the list changed exactly when other was not empty.
    return !other.isEmpty();
  }

  @Override
  public boolean addIfMissing(final T item) {
    // binarySearch may land on any of the items the comparator finds equal, hence the walk back to
    // the first one.
    int idx = binarySearch(item);
    if (idx >= 0) {
      // scan the items the comparator does not tell apart
      while (idx > 0 && comparator.compare(items.get(idx - 1), item) == 0) {
        idx--;
      }
      // Only equals decides a duplicate. A negative index means no item compares equal, so the
      // item is added.
      for (; idx < items.size() && comparator.compare(items.get(idx), item) == 0; idx++) {
        if (Objects.equals(items.get(idx), item)) {
          return false;
        }
      }
    }
    // add searches again, placing the item after the equal ones.
    add(item);
    return true;
  }

  @Override
  public T get(final int index) {
    return items.get(index);
  }

  @Override
  public T remove(final int index) {
    // This list's own modCount is what AbstractList iterators check, so it is bumped along with
    // the backing list.
    modCount++;
    return items.remove(index);
  }

  @Override
  public void clear() {
    modCount++;
    items.clear();
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public long getLongSize() {
    return items.size();
  }

  @Override
  @Nullable
  public T first() {
    return items.isEmpty() ? null : items.get(0);
  }

  @Override
  @Nullable
  public T last() {
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  @Override
  public boolean removeLastItem() {
    if (items.isEmpty()) {
      return false;
    }
    remove(items.size() - 1);
    return true;
  }

  @Override
  public int binarySearch(final T item) {
    int low = 0;
    int high = items.size() - 1;
    while (low <= high) {
      final int mid = (low + high) >>> 1;
      // When several items compare equal, any one of them may be returned.
      final int cmp = comparator.compare(items.get(mid), item);
      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    // The insertion point is low. Example: searching 5 in [1, 3, 7] gives -(2 + 1) = -3.
    return -(low + 1);
  }

  /**
   * Linear search with equals (for items the comparator does not tell apart).
   */
  public boolean containsSlow(final Object item) {
    for (final T t : items) {
      if (Objects.equals(t, item)) {
        return true;
      }
    }
    return false;
  }
}
