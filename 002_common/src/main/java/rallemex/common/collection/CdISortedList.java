package rallemex.common.collection;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A list kept sorted by a comparator (or the natural order): add inserts an item after the equal
 * ones already there; inserting at a given index or setting an item is not supported.
 */
public interface CdISortedList<T> extends List<T> {

  /**
   * Adds the item unless it is already there (equals among the items the comparator does not
   * tell apart); true when added.
   */
  boolean addIfMissing(T item);

  long getLongSize();

  /**
   * Null both when the list is empty and when that item is null.
   */
  @Nullable
  T first();

  @Nullable
  T last();

  /**
   * Removes the last item; false when the list was empty.
   */
  boolean removeLastItem();

  /**
   * The index of an item the comparator finds equal, or -(insertion point) - 1.
   */
  int binarySearch(T item);
}
