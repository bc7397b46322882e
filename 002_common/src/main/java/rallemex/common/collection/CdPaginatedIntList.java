package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of int stored in fixed size pages: growing never copies the values already there.
 */
public class CdPaginatedIntList {

  private static final int PAGE_SHIFT = CdPaginatedList.PAGE_SHIFT;
  private static final int PAGE_SIZE = CdPaginatedList.PAGE_SIZE;
  private static final int PAGE_MASK = CdPaginatedList.PAGE_MASK;

  private final List<int[]> pages = new ArrayList<>();
  private int size;

  public CdPaginatedIntList() {
  }

  /**
   * A null item fails when unboxed.
   */
  public CdPaginatedIntList(final Integer[] values) {
    for (final Integer value : values) {
      add(value);
    }
  }

  public int get(final int index) {
    CdPaginatedList.checkIndex(index, size);
    // Example: index 10000 is page 1 (10000 >>> 13), slot 1808 (10000 & 8191).
    return pages.get(index >>> PAGE_SHIFT)[index & PAGE_MASK];
  }

  public void set(final int index, final int value) {
    CdPaginatedList.checkIndex(index, size);
    pages.get(index >>> PAGE_SHIFT)[index & PAGE_MASK] = value;
  }

  public void add(final int value) {
    final int p = size >>> PAGE_SHIFT;
    // A last page cut by trimToSize is grown back to a full page before writing into it.
    if (p == pages.size()) {
      pages.add(new int[PAGE_SIZE]);
    } else if (pages.get(p).length < PAGE_SIZE) {
      // trimmed
      pages.set(p, Arrays.copyOf(pages.get(p), PAGE_SIZE));
    }
    pages.get(size >>> PAGE_SHIFT)[size & PAGE_MASK] = value;
    size++;
  }

  /**
   * Inserts the value at index, the following values being shifted by one.
   */
  public void insert(final int index, final int value) {
    CdPaginatedList.checkIndex(index, size + 1);
    // Grows by one first (re-growing a trimmed page), so the shift below has room.
    add(0);
    int carry = value;
    // Each page shifts right by one, and its last value is carried into the first slot of the next
    // page.
    for (int p = index >>> PAGE_SHIFT, pos = index & PAGE_MASK; p <= (size - 1) >>> PAGE_SHIFT; p++, pos = 0) {
      final int[] page = pages.get(p);
      final int end = p == (size - 1) >>> PAGE_SHIFT ? ((size - 1) & PAGE_MASK) : PAGE_MASK;
      final int last = page[end];
      System.arraycopy(page, pos, page, pos + 1, end - pos);
      page[pos] = carry;
      carry = last;
    }
  }

  public int size() {
    return size;
  }

  /**
   * Frees the unused part of the last page.
   */
  public void trimToSize() {
    // When size is a multiple of the page size, the last page is full (or there is none) and is
    // left as is.
    final int used = size & PAGE_MASK;
    if (used != 0) {
      final int last = pages.size() - 1;
      final int[] page = new int[used];
      System.arraycopy(pages.get(last), 0, page, 0, used);
      pages.set(last, page);
    }
  }

  public long sizeOf() {
    // An estimate: the page list is counted as an array of page references, plus each page.
    long sizeOf = CdRamUsageEstimator.shallowSizeOf(this) + CdRamUsageEstimator.shallowSizeOf(pages.toArray());
    for (final int[] page : pages) {
      sizeOf += CdRamUsageEstimator.sizeOf(page);
    }
    return sizeOf;
  }
}
