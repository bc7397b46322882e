package rallemex.common.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list stored in fixed size pages: growing never copies the items already there (no large
 * array re-allocation for big lists).
 */
public class CdPaginatedList<T> extends AbstractList<T> implements RandomAccess {

  /**
   * 8192 items per page.
   */
  static final int PAGE_SHIFT = 13;
  static final int PAGE_SIZE = 1 << PAGE_SHIFT;
  static final int PAGE_MASK = PAGE_SIZE - 1;

  /**
   * Kept at exactly ceil(size / PAGE_SIZE) pages: add opens a page only when the last is full, and
   * remove drops an emptied one.
   */
  private final List<Object[]> pages = new ArrayList<>();
  private int size;

  public CdPaginatedList() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get(final int index) {
    checkIndex(index, size);
    return (T) pages.get(index >>> PAGE_SHIFT)[index & PAGE_MASK];
  }

  @Override
  @SuppressWarnings("unchecked")
  public T set(final int index, final T item) {
    checkIndex(index, size);
    final Object[] page = pages.get(index >>> PAGE_SHIFT);
    final T old = (T) page[index & PAGE_MASK];
    page[index & PAGE_MASK] = item;
    return old;
  }

  @Override
  public boolean add(final T item) {
    // A new page is opened only when size is a multiple of PAGE_SIZE and no page is left for that
    // index.
    if ((size & PAGE_MASK) == 0 && (size >>> PAGE_SHIFT) == pages.size()) {
      pages.add(new Object[PAGE_SIZE]);
    }
    pages.get(size >>> PAGE_SHIFT)[size & PAGE_MASK] = item;
    size++;
    modCount++;
    return true;
  }

  /**
   * Shifts the following items by one (carried from page to page).
   */
  @Override
  public void add(final int index, final T item) {
    checkIndex(index, size + 1);
    // Grows by one (counting the modification), so the shift below has a free slot at the end.
    add(null);
    Object carry = item;
    // Example: inserting at 8191 into 8192 items puts the item in page 0 and moves the old last
    // item to slot 0 of page 1.
    for (int p = index >>> PAGE_SHIFT, pos = index & PAGE_MASK; p <= (size - 1) >>> PAGE_SHIFT; p++, pos = 0) {
      final Object[] page = pages.get(p);
      final int end = p == (size - 1) >>> PAGE_SHIFT ? ((size - 1) & PAGE_MASK) : PAGE_MASK;
      final Object last = page[end];
      System.arraycopy(page, pos, page, pos + 1, end - pos);
      page[pos] = carry;
      carry = last;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public T remove(final int index) {
    checkIndex(index, size);
    final T removed = get(index);
    for (int p = index >>> PAGE_SHIFT, pos = index & PAGE_MASK; p <= (size - 1) >>> PAGE_SHIFT; p++, pos = 0) {
      final Object[] page = pages.get(p);
      final int end = p == (size - 1) >>> PAGE_SHIFT ? ((size - 1) & PAGE_MASK) : PAGE_MASK;
      System.arraycopy(page, pos + 1, page, pos, end - pos);
      // The end slot of a full page takes the first item of the next page. On the last page it is
      // nulled, so the old reference is not kept.
      page[end] = p + 1 < pages.size() && end == PAGE_MASK ? pages.get(p + 1)[0] : null;
    }
    size--;
    // A page left empty by the removal is dropped, keeping one page per started PAGE_SIZE block.
    if ((size & PAGE_MASK) == 0 && pages.size() > (size >>> PAGE_SHIFT)) {
      pages.remove(pages.size() - 1);
    }
    modCount++;
    return removed;
  }

  @Override
  public void clear() {
    pages.clear();
    size = 0;
    modCount++;
  }

  @Override
  public int size() {
    return size;
  }

  static void checkIndex(final int index, final int size) {
    // Callers inserting pass size + 1, so index == size (appending) is allowed.
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("index:" + index + " size:" + size);
    }
  }
}
