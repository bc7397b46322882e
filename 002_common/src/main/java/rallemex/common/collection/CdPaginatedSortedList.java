package rallemex.common.collection;

import java.util.Comparator;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

/**
 * A sorted list stored in pages (see CdPaginatedList); without comparator the natural order is
 * used.
 */
public class CdPaginatedSortedList<T> implements CdISortedList<T> {

    private final Comparator<? super T> comparator;
    private final CdPaginatedList<T> items = new CdPaginatedList<>();

    @SuppressWarnings("unchecked")
    public CdPaginatedSortedList() {
        this((Comparator<? super T>) Comparator.naturalOrder());
    }

    public CdPaginatedSortedList(final Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public void add(final T item) {
        int low = 0;
        int high = items.size();
        // fast path: appending in order
        if (high == 0 || comparator.compare(items.get(high - 1), item) <= 0) {
            items.add(item);
            return;
        }
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (comparator.compare(items.get(mid), item) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        items.add(low, item);
    }

    @Override
    public boolean addIfAbsent(final T item) {
        final int idx = indexOf(item);
        if (idx >= 0) {
            return false;
        }
        items.add(-idx - 1, item);
        return true;
    }

    @Override
    public T get(final int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public long getLongSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    @Nullable
    public T first() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    @Nullable
    public T last() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public void removeLastItem() {
        items.remove(items.size() - 1);
    }

    @Override
    public int indexOf(final T item) {
        int low = 0;
        int high = items.size() - 1;
        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int cmp = comparator.compare(items.get(mid), item);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    @Override
    public boolean contains(final T item) {
        return indexOf(item) >= 0;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
