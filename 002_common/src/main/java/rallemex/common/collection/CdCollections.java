/*
 * Static helpers over Java collections and Trove primitive lists: set algebra, null checks,
 * filtering, searching, shrinking, string rendering and range lookup in sorted lists. Several
 * accessors treat a null collection as empty, returning null or an empty list, or doing nothing;
 * the others dereference their arguments directly. Filtering and searching go through CdFilter and
 * CdAction callbacks. toString renders elements through a Stringfier, by default one built on
 * Object.toString. One shared ReverseComparator backs both reverseOrder and the descending branch
 * of rangeIndexOf.
 */
package rallemex.common.collection;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public abstract class CdCollections {

  private static final Comparator            COMPARATOR = new ReverseComparator<>();

  /**
   * Pads a Trove double list with zeros up to pos, then writes value; e.g. pos 4 on a 2-element
   * list adds 3 zeros (size 5) before setting index 4.
   */
  public static void setValue(final TDoubleArrayList list, final int pos, final double value) {
    if (pos >= list.size()) {
      list.ensureCapacity(pos + 1);
      int itemsToAdd = pos - list.size() + 1;
      while (--itemsToAdd >= 0) {
        list.add(0d);
      }
    }
    list.set(pos, value);
  }

  /**
   * Swaps two positions in place; both indices must be valid for get and set.
   */
  public static <T> void switchItems(final List<T> vertices, final int pos1, final int pos2) {
    final T temp = vertices.get(pos1);
    vertices.set(pos1, vertices.get(pos2));
    vertices.set(pos2, temp);
  }

  public static <T> ArrayList<T> intersects(final Collection<T> a, final Collection<T> b) {
    final ArrayList<T> intersects = new ArrayList<T>();
    // Iterating the smaller collection and probing the larger keeps contains calls to the smaller
    // size. Duplicates in the smaller one are kept, and the result follows its order.
    final Collection<T> left = a.size() < b.size() ? a : b;
    final Collection<T> right = left == a ? b : a;
    for (final T item : left) {
      if (right.contains(item)) {
        intersects.add(item);
      }
    }
    return intersects;
  }

  public static <T> boolean intersect(final Collection<T> a, final Collection<T> b) {
    final Collection<T> left = a.size() < b.size() ? a : b;
    final Collection<T> right = left == a ? b : a;
    for (final T item : left) {
      if (right.contains(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends to z every element of b that is absent from a (b minus a), keeping b's order and
   * duplicates; z is not cleared first.
   */
  public static <T> void complement(final Collection<T> a, final Collection<T> b, final Collection<T> z) {
    for (final T t : b) {
      if (!a.contains(t)) {
        z.add(t);
      }
    }
  }

  public static
  @Nullable
  <T> T getLast(final List<T> items) {
    if ((items == null) || items.isEmpty()) {
      return null;
    }
    return items.get(items.size() - 1);
  }

  /**
   * True only when exactly one argument is null; a second null returns false early, and a null
   * varargs array returns false.
   */
  public static boolean containsOneNull(final Object... objects) {
    if (objects != null) {
      int nullCount = 0;
      for (final Object object : objects) {
        if (object == null) {
          ++nullCount;
          if (nullCount > 1) {
            return false;
          }
        }
      }
      return nullCount == 1;
    }
    return false;
  }

  /**
   * A null varargs array yields true, as does an empty one.
   */
  public static boolean containsNoNull(final Object... objects) {
    if (objects != null) {
      for (final Object object : objects) {
        if (object == null) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Never returns null: a null input gives an empty list.
   */
  public static
  @Nullable
  <T> ArrayList<T> filter(final Iterable<T> items, final CdFilter<T> filter) {
    final ArrayList<T> filtered = new ArrayList<T>();
    if (items == null) {
      return filtered;
    }
    for (final T item : items) {
      if (filter.accept(item)) {
        filtered.add(item);
      }
    }
    return filtered;
  }


  /**
   * Returns null for a null list, for no match, and for a match that is itself null, so these
   * cases cannot be told apart.
   */
  public
  @Nullable
  static <T> T findFirst(final List<T> items, final CdFilter<T> filter) {
    if (items == null) {
      return null;
    }
    for (int ii = 0, size = items.size(); ii < size; ++ii) {
      final T item = items.get(ii);
      if (filter.accept(item)) {
        return item;
      }
    }
    return null;
  }

  public static <T> boolean hasElement(final List<T> collection, final CdFilter<T> filter) {
    // Relies on findFirst, so a matching null element counts as absent.
    return findFirst(collection, filter) != null;
  }

  public static boolean isEmpty(final Collection<?> collection) {
    return (collection == null) || collection.isEmpty();
  }

  public static boolean isNotEmpty(final Collection<?> collection) {
    return !isEmpty(collection);
  }

  public
  @Nullable("if no duplicates found")
  static <T> T findFirstDuplicate(final List<T> items) {
    if (items == null) {
      return null;
    }
    // HashSet.add returns false on the second sighting, so the first element to repeat is
    // returned; e.g. [a, b, b, a] gives b.
    final Set<T> set = new HashSet<T>();
    for (final T item : items) {
      if (!set.add(item)) {
        return item;
      }
    }
    return null;
  }

  public static <T> void apply(final List<T> items, final CdAction<T> action) {
    if (items == null) {
      return;
    }
    // Indexes by position and rereads size on each pass, so elements that the action appends are
    // also visited.
    for (int i = 0; i < items.size(); ++i) {
      final T item = items.get(i);
      action.apply(item);
    }
  }

  public static <T> void apply(final Iterable<T> items, final CdAction<T> action) {
    if (items == null) {
      return;
    }
    for (final T item : items) {
      action.apply(item);
    }
  }

  /**
   * Removes trailing elements until size equals newSize. A newSize at or above the current size
   * leaves the list untouched, as does a negative one, and 0 clears it in one call.
   */
  public static void shrinkTo(final List<?> items, final int newSize) {
    final int deleteCount = items.size() - newSize;
    if ((deleteCount <= 0) || (newSize < 0)) {
      return;
    }
    if (newSize == 0) {
      items.clear();
    } else {
      for (int i = 0; i < deleteCount; ++i) {
        items.remove(items.size() - 1);
      }
    }
  }

  public static void shrinkTo(final TIntArrayList items, final int newSize) {
    final int deleteCount = items.size() - newSize;
    if ((deleteCount <= 0) || (newSize < 0)) {
      return;
    }
    if (newSize == 0) {
      items.clear();
    } else {
      // Removes deleteCount values starting at index newSize in one range call.
      items.remove(newSize, deleteCount);
    }
  }

  /**
   * Multimap append: the first value for a key creates and stores a new ArrayList.
   */
  public static <A, B> void add(final Map<A, List<B>> map, final A key, final B value) {
    List<B> list = map.get(key);
    if (list == null) {
      list = new ArrayList<B>();
      map.put(key, list);
    }
    list.add(value);
  }

  public
  @Nullable
  static <T> T last(final List<T> list) {
    if ((list == null) || list.isEmpty()) {
      return null;
    }
    return list.get(list.size() - 1);
  }


  public
  @Nullable
  static <T> T first(final List<T> list) {
    if ((list == null) || list.isEmpty()) {
      return null;
    }
    return list.get(0);
  }

  public
  @Nullable
  static <T> T first(final Collection<T> list) {
    if ((list == null) || list.isEmpty()) {
      return null;
    }
    return list.iterator().next();
  }

  public static <T> T firstNotNull(final Collection<T> list) {
    if ((list == null) || list.isEmpty()) {
      return null;
    }
    for (final T t : list) {
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  public static <T> String toString(@Nullable final Collection<T> items, final String quote) {
    return toString(items, quote, ", ");
  }

  public static <T> String toString(@Nullable final Collection<T> items, final String quote,
      final String separator) {
    return toString(items, quote, separator, DefaultStringfier.INST);
  }

  /**
   * Joins elements with separator and wraps each non-null element in quote. Null elements and a
   * null collection print as NULL without quotes; e.g. [a, null] with quote ' gives 'a', NULL.
   */
  public static <T> String toString(@Nullable final Collection<T> items, final String quote,
      final String separator, final Stringfier<T> stringfier) {
    if (items == null) {
      return "NULL";
    }
    final StringBuilder builder = new StringBuilder();
    for (final T item : items) {
      if (builder.length() != 0) {
        builder.append(separator);
      }
      if (item == null) {
        builder.append("NULL");
      } else {
        builder.append(quote);
        builder.append(stringfier.toString(item));
        builder.append(quote);
      }
    }
    return builder.toString();
  }

  public static <T> void addIfNotNull(final List<T> columns, @Nullable final T item) {
    if (item != null) {
      columns.add(item);
    }
  }

  /**
   * Treats each sorted element as the start of a range and returns the index of the range holding
   * position, clamped to 0..size-1. An empty list yields -1.
   */
  public static <T> int rangeIndexOf(final List<? extends Comparable<T>> rangedList, final T position,
      final boolean isAsc) {
    if (isAsc) {
      final int pos = Collections.binarySearch(rangedList, position);
      // A miss maps to the element just below the insertion point; in [10, 20, 30], 25 gives
      // binarySearch -3, so -2 - (-3) = 1 (20), while 5 clamps to 0 and 35 to 2.
      final int memberPos = pos >= 0 ? pos : Math.min(rangedList.size() - 1, Math.max(0, -2 - pos));
      return memberPos;
    } else {
      final int pos = Collections.binarySearch(rangedList, position, reverseOrder());
      // The descending list is searched with reverseOrder, and a miss takes the insertion point
      // itself; in [30, 20, 10], 25 gives -2, so -1 - (-2) = 1 (20).
      final int memberPos = pos >= 0 ? pos : Math.min(rangedList.size() - 1, Math.max(0, -1 - pos));
      return memberPos;
    }
  }

  /**
   * Expects at least one element, since get(0) runs unchecked; compares neighbours with equals and
   * treats two nulls as equal.
   */
  public static <T> boolean allEquals(final List<T> items) {
    T formerItem = items.get(0);
    for (int i = 1; i < items.size(); ++i) {
      final T item = items.get(i);
      if (formerItem == null ? item != null : !formerItem.equals(item)) {
        return false;
      }
      formerItem = item;
    }
    return true;
  }

  /**
   * Removes one occurrence of each item from a copy. It returns the original list instance if
   * nothing was removed, otherwise the copy.
   */
  public static <T> List<T> minus(final List<T> list, final T... items) {
    if ((items == null) || (items.length == 0)) {
      return list;
    }
    final ArrayList<T> newList = new ArrayList<T>(list);
    for (final T item : items) {
      newList.remove(item);
    }
    return newList.size() == list.size() ? list : newList;
  }

  public
  @Nullable
  static <T> T firstNotNull(final List<T> partitions) {
    for (int i = 0; i < partitions.size(); ++i) {
      final T t = partitions.get(i);
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  /**
   * Matches by reference (==), not equals.
   */
  public static <T> boolean containsIdentity(final List<T> vGeneratedColumns, final T column) {
    for (int i = 0; i < vGeneratedColumns.size(); ++i) {
      if (column == vGeneratedColumns.get(i)) {
        return true;
      }
    }
    return false;
  }

  public static <T> Comparator<T> reverseOrder() {
    return COMPARATOR;
  }

  /**
   * Checks if the {@code fromIndex} and {@code toIndex} are in range and
   * throws an exception if they aren't.
   */
  public static void subListRangeCheck(final int fromIndex, final int toIndex, final int size) {
    if (fromIndex < 0) {
      throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
    }
    if (toIndex > size) {
      throw new IndexOutOfBoundsException("toIndex = " + toIndex);
    }
    if (fromIndex > toIndex) {
      throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
    }
  }

  /**
   * True as soon as HashSet.add meets an element already seen, so equals and hashCode decide what
   * counts as a duplicate.
   */
  public static boolean hasDuplicate(final Collection collection) {
    final Set items = new HashSet();
    for (final Object item : collection) {
      if (!items.add(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any index outside 0..size-1, negatives included, returns outofBounds instead of throwing.
   */
  public static <T> T getSafe(final List<T> list, final int idx, @Nullable final T outofBounds) {
    if ((idx < 0) || (idx >= list.size())) {
      return outofBounds;
    }
    return list.get(idx);
  }

  /**
   * True when no element fails the predicate, including for an empty stream; the stream is
   * consumed and stops at the first failure.
   */
  public static <T> boolean matchesForAll(final Stream<T> stream, final Predicate<? super T> matches) {
    final Optional<T> found = stream.filter(t -> !matches.test(t)).findFirst();
    return !found.isPresent();
  }

  /**
   * Copies at most array.length elements in iteration order and leaves slots past the collection's
   * size unchanged.
   */
  public static <T> T[] copy(final Iterable<T> collection, final T[] array) {
    final int maxSize = array.length;
    int i = 0;
    for (final T t : collection) {
      if (i >= maxSize) {
        break;
      }
      array[i++] = t;
    }
    return array;
  }

  public static <T> ArrayList<T> list(final Iterable<T> iterable) {
    final ArrayList<T> list = new ArrayList<T>();
    for (final T t : iterable) {
      list.add(t);
    }
    return list;
  }

  public static <T> boolean emptyOrWithNulls(@Nullable final List<T> list) {
    // True for a null or empty list, or for one whose elements are all null: first must be null,
    // and allEquals then requires every other element to be null too.
    return isEmpty(list) || (first(list) == null && allEquals(list));
  }

  /**
   * Returns a new list with one element appended; the input list is left unchanged.
   */
  public static <T> Collection<T> join(final List<T> list, final T newElements) {
    final ArrayList<T> newList = new ArrayList<T>(list);
    newList.add(newElements);
    return newList;
  }

  /**
   * Negates compareTo to reverse natural order; raw typing lets one instance serve every element
   * type through reverseOrder.
   */
  private static class ReverseComparator<T> implements Comparator<Comparable<Object>>, Serializable {

    @Override
    public int compare(final Comparable<Object> c1, final Comparable<Object> c2) {
      return -c1.compareTo(c2);
    }

  }


  public interface Stringfier<T> {

    String toString(T item);
  }

  private static class DefaultStringfier<T> implements Stringfier<T> {

    static final Stringfier INST = new DefaultStringfier();

    @Override
    public String toString(final T t) {
      return t == null ? "NULL" : t.toString();
    }

  }
}
