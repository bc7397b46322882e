package rallemex.common.collection;

import java.util.Comparator;

/**
 * A sorted list stored in pages (see CdPaginatedList); without comparator the natural order is
 * used.
 */
public class CdPaginatedSortedList<T> extends CdSortedList<T> {

  @SuppressWarnings("unchecked")
  public CdPaginatedSortedList() {
    // The items must be Comparable and non-null, otherwise comparing throws.
    this((Comparator<? super T>) Comparator.naturalOrder());
  }

  public CdPaginatedSortedList(final Comparator<? super T> comparator) {
    super(comparator, new CdPaginatedList<>());
  }
}
