/*
 * ArrayList of Comparables that can be converted to a CdComparableArray and walked with nested
 * lists flattened. Its index search matches array elements by content instead of by reference.
 * Calling compareTo on the list itself always throws.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class CdComparableList<T extends Comparable> extends ArrayList<T> implements CdIComparableList<T> {

  public CdComparableList(final int initialCapacity) {
    super(initialCapacity);
  }

  @Override
  public CdComparableArray toComparableArray() {
    return new CdComparableArray(toArray(new Comparable[size()]));
  }

  @Override
  public void forEachNested(final Consumer<? super T> consumer) {
    // Recurses into elements that are themselves CdIComparableList, so the consumer sees only leaf
    // elements, depth first in list order.
    forEach(t -> {
      if (t instanceof CdIComparableList) {
        ((CdIComparableList) t).forEachNested(consumer);
      } else {
        consumer.accept(t);
      }
    });
  }

  @Override
  public int compareTo(@NotNull final Object o) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  public void addIfNotPresent(final T comparable) {
    // Uses the overridden indexOf, so an array whose elements equal those of one already held is
    // not added again.
    if (indexOf(comparable) < 0) {
      add(comparable);
    }
  }

  @Override
  public Stream<T> stream() {
    return super.stream();
  }

  @Override
  public boolean contains(final T t) {
    return super.contains(t);
  }

  @Override
  public int indexOf(final Object o) {
    if ((o != null) && o.getClass().isArray()) {
      // arrays are matched element by element rather than by identity
      outer:
      for (int i = 0, size = size(); i < size; ++i) {
        final T arr = get(i);
        // Only array elements of the same length are compared; inner values use equals, so nested
        // arrays still compare by reference.
        if ((arr != null) && arr.getClass().isArray() && (Array.getLength(o) == Array.getLength(arr))) {
          for (int j = 0, len = Array.getLength(arr); j < len; ++j) {
            final Object arrValue = Array.get(o, j);
            final Object objArr = Array.get(arr, j);
            if (((arrValue == null) && (objArr != null)) || ((arrValue != null) && !arrValue.equals(objArr))) {
              continue outer;
            }
          }
          return i;
        }
      }
      return -1;
    }
    return super.indexOf(o);
  }
}
