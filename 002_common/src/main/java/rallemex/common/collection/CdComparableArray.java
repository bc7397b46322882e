package rallemex.common.collection;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable array of comparable values, compared item by item; equality and hash code go by
 * content.
 */
public class CdComparableArray extends AbstractList<Comparable> implements CdIComparableList<Comparable>, Serializable {
  private static final long serialVersionUID = 8360564419390812497L;

  private final Comparable[] array;

  /**
   * The array is kept as given. It must not be changed afterwards, since order, equality and hash
   * code read it.
   */
  public CdComparableArray(final Comparable[] array) {
    this.array = array;
  }

  public CdComparableArray(final List<? extends Comparable> values) {
    // toArray gives a new array, so later changes to the list do not reach this value.
    this(values.toArray(new Comparable[0]));
  }

  public Comparable[] getArray() {
    return array;
  }

  @Override
  public Comparable get(final int index) {
    return array[index];
  }

  @Override
  public int size() {
    return array.length;
  }

  @Override
  public CdComparableArray toComparableArray() {
    return this;
  }

  @Override
  public void forEachNested(final Consumer<? super Comparable> consumer) {
    for (final Comparable item : array) {
      // Recurses into nested lists, so the consumer only sees non-list values.
      if (item instanceof CdIComparableList) {
        ((CdIComparableList) item).forEachNested(consumer);
      } else {
        consumer.accept(item);
      }
    }
  }

  @Override
  public boolean contains(final Comparable value) {
    return indexOf(value) >= 0;
  }

  @Override
  public int compareTo(@NotNull final Object o) {
    // The other value must be a CdComparableArray, otherwise a ClassCastException is thrown.
    return CdArrays.compareTo(array, ((CdComparableArray) o).array);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof CdComparableArray) {
      return Arrays.equals(array, ((CdComparableArray) o).array);
    }
    // Any other List is compared item by item by AbstractList.equals.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode uses the same formula as List.hashCode, so the hash agrees with equal lists
    // of other types.
    return Arrays.hashCode(array);
  }

  @Override
  public String toString() {
    return Arrays.toString(array);
  }
}
