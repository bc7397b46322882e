package rallemex.common.collection;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers on arrays and lists; null arrays are not accepted unless stated.
 */
public abstract class CdArrays {

  /**
   * Compares the items i and j of an indexed collection.
   */
  @FunctionalInterface
  public interface IndexComparator {
    int compare(int i, int j);
  }

  /**
   * The positions 0..size-1 sorted according to the comparator; the sort is stable (equal
   * items keep their original order).
   */
  public static int[] sortedBubblePositions(final int size, final IndexComparator comparator) {
    // Sorts the positions only; the compared items never move. A size of 0 gives an empty array.
    final int[] positions = new int[size];
    for (int i = 0; i < size; i++) {
      positions[i] = i;
    }
    boolean swapped = true;
    // Stops early once a pass makes no swap, so input already sorted takes one pass. The worst
    // case is quadratic.
    for (int end = size - 1; end > 0 && swapped; end--) {
      swapped = false;
      for (int i = 0; i < end; i++) {
        // Only strictly greater pairs swap, which keeps the sort stable. Example: values 3, 1, 3
        // give positions 1, 0, 2.
        if (comparator.compare(positions[i], positions[i + 1]) > 0) {
          final int tmp = positions[i];
          positions[i] = positions[i + 1];
          positions[i + 1] = tmp;
          swapped = true;
        }
      }
    }
    return positions;
  }

  public static int indexOf(final int[] values, final int value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return i;
      }
    }
    return -1;
  }

  public static <T> boolean contains(final T value, final T[] values) {
    for (final T item : values) {
      if (Objects.equals(item, value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Item by item, null first; a prefix comes first.
   */
  @SuppressWarnings("unchecked")
  public static int compareTo(final Comparable[] left, final Comparable[] right) {
    final int len = Math.min(left.length, right.length);
    for (int i = 0; i < len; i++) {
      final Comparable l = left[i];
      final Comparable r = right[i];
      // The same reference, or both null: the items count as equal.
      if (l == r) {
        continue;
      }
      if (l == null) {
        return -1;
      }
      if (r == null) {
        return 1;
      }
      final int cmp = l.compareTo(r);
      if (cmp != 0) {
        return cmp;
      }
    }
    // All common items are equal: the shorter array comes first. Example: [1, 2] before [1, 2, 3].
    return Integer.compare(left.length, right.length);
  }

  /**
   * Same size and equal items in the same order.
   */
  public static boolean equals(final List<?> left, final List<?> right) {
    if (left == right) {
      return true;
    }
    if (left == null || right == null || left.size() != right.size()) {
      return false;
    }
    for (int i = 0; i < left.size(); i++) {
      if (!Objects.equals(left.get(i), right.get(i))) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(final double[][] left, final double[][] right) {
    return Arrays.deepEquals(left, right);
  }

  public static double[][] copy(final double[][] values) {
    final double[][] copy = new double[values.length][];
    for (int i = 0; i < values.length; i++) {
      // Each row is cloned and null rows stay null; the outer array must not be null.
      copy[i] = values[i] != null ? values[i].clone() : null;
    }
    return copy;
  }

  public static String toString(final double[][] values) {
    return Arrays.deepToString(values);
  }

  /**
   * Cut to maxSize characters (ending with "...") when longer.
   */
  public static String toString(final double[][] values, final int maxSize) {
    return truncate(Arrays.deepToString(values), maxSize);
  }

  public static String toString(final Object[] values, final int maxSize) {
    return truncate(Arrays.deepToString(values), maxSize);
  }

  private static String truncate(final String value, final int maxSize) {
    // Example: a 20 character string with maxSize 10 gives 7 characters plus "...". Under 3, the
    // result is "..." alone.
    return value.length() <= maxSize ? value : value.substring(0, Math.max(0, maxSize - 3)) + "...";
  }
}
