/*
 * ArrayList that also works as a growable sparse array. Writing past the end pads the gap with
 * nulls, and reading past the end yields a caller-supplied default. Large lists can be sorted in
 * parallel directly on the backing array.
 */
package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class CdArrayList<T> extends ArrayList<T> {

  private static final long serialVersionUID = 1609218840809456034L;
  private static final int MIN_ARRAY_SORT_GRAN = 8192;

  public CdArrayList() {
  }

  public CdArrayList(final int initialCapacity) {
    super(initialCapacity);
  }

  @Override
  public T set(final int index, final T element) {
    // Writing at or beyond size pads the gap with nulls and then appends, so set(5, x) on a
    // 3-element list gives size 6. In that case the method returns the new element, not a previous
    // one.
    if (index >= size()) {
      ensureCapacity(index + 1);
      final int itemsToAdd = index - size();
      for (int i = 0; i < itemsToAdd; ++i) {
        add(null);
      }
      add(element);
      return element;
    }
    return super.set(index, element);
  }

  public
  @Nullable
  T getExtra(final int index, @Nullable final T offSizeValue) {
    if (index >= size()) {
      return offSizeValue;
    }
    try {
      return super.get(index);
    } catch (final IndexOutOfBoundsException ex) {
      return offSizeValue;
    }
  }

  public void addIfNotPresent(final T member) {
    if (!contains(member)) {
      add(member);
    }
  }

  public void parallelSort(final Comparator<? super T> cmp) {
    if (size() > MIN_ARRAY_SORT_GRAN) {
      try {
        final java.lang.reflect.Field unsafeField =
            java.util.ArrayList.class.getDeclaredField("elementData");
        unsafeField.setAccessible(true);
        // Reads ArrayList's private backing array so Arrays.parallelSort can sort its first size()
        // slots in place; if reflection fails, the empty catch falls through to the sequential
        // sort.
        final T[] elementData = (T[]) unsafeField.get(this);
        Arrays.parallelSort(elementData, 0, size(), cmp);
        return;
      } catch (final Exception e) {
      }
    }
    sort(cmp);
  }
}
