package rallemex.common.collection;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The value of a key made of several columns: one value, compared item by item, equality and
 * hash code by content.
 */
public class CdMultiColumnValue implements Comparable<CdMultiColumnValue>, Serializable {
  private static final long serialVersionUID = -1880462961009549493L;

  private final Comparable[] array;

  /**
   * The array is kept as given and must not be changed while the value is used as a key or sorted.
   */
  public CdMultiColumnValue(final Comparable[] array) {
    this.array = array;
  }

  public Comparable[] getArray() {
    return array;
  }

  public int size() {
    return array.length;
  }

  public Comparable get(final int index) {
    return array[index];
  }

  @Override
  public int compareTo(@NotNull final CdMultiColumnValue o) {
    // Null items sort first, and a shorter key that is a prefix of the other comes first.
    return CdArrays.compareTo(array, o.array);
  }

  @Override
  public boolean equals(final Object o) {
    return this == o || (o instanceof CdMultiColumnValue && Arrays.equals(array, ((CdMultiColumnValue) o).array));
  }

  @Override
  public int hashCode() {
    // Agrees with equals, both going by the array content.
    return Arrays.hashCode(array);
  }

  @Override
  public String toString() {
    return Arrays.toString(array);
  }
}
