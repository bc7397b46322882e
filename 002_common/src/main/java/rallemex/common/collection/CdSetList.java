package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A list keeping the insertion order without duplicates: adding an item already present does
 * nothing.
 */
public class CdSetList<T> extends ArrayList<T> {
  private static final long serialVersionUID = -3405633406839580357L;

  /**
   * Mirrors the list contents for duplicate checks and a constant time contains; the items need
   * consistent equals and hashCode.
   */
  private final Set<T> set = new HashSet<>();

  public CdSetList() {
  }

  public CdSetList(final Collection<? extends T> items) {
    // Goes through add, so duplicates in the given items are dropped and the set is filled.
    addAll(items);
  }

  @Override
  public boolean add(final T item) {
    // The set is checked first, so a duplicate is never added to the list.
    return set.add(item) && super.add(item);
  }

  @Override
  public void add(final int index, final T item) {
    // A duplicate is silently ignored; nothing is inserted.
    if (set.add(item)) {
      super.add(index, item);
    }
  }

  @Override
  public boolean addAll(final Collection<? extends T> items) {
    boolean changed = false;
    for (final T item : items) {
      changed |= add(item);
    }
    return changed;
  }

  @Override
  public boolean contains(final Object item) {
    return set.contains(item);
  }

  @Override
  public T set(final int index, final T item) {
    final T old = super.set(index, item);
    set.remove(old);
    set.add(item);
    return old;
  }

  @Override
  public boolean removeIf(final Predicate<? super T> filter) {
    final boolean changed = super.removeIf(filter);
    if (changed) {
      // The set is rebuilt from the remaining items, since it cannot tell which ones were removed.
      set.clear();
      set.addAll(this);
    }
    return changed;
  }

  @Override
  public T remove(final int index) {
    final T removed = super.remove(index);
    set.remove(removed);
    return removed;
  }

  @Override
  public boolean remove(final Object item) {
    // An item missing from the set is not searched for in the list.
    return set.remove(item) && super.remove(item);
  }

  @Override
  public void clear() {
    set.clear();
    super.clear();
  }
}
