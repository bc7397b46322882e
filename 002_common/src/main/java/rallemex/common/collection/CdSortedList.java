package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A sorted list backed by an array list.
 */
public class CdSortedList<T> implements CdISortedList<T> {

    private final Comparator<? super T> comparator;
    private final ArrayList<T> items;

    public CdSortedList(final Comparator<? super T> comparator) {
        this(comparator, 10);
    }

    public CdSortedList(final Comparator<? super T> comparator, final int capacity) {
        this.comparator = comparator;
        this.items = new ArrayList<>(capacity);
    }

    @Override
    public void add(final T item) {
        items.add(upperBound(item), item);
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

    /**
     * Linear search with equals (for items the comparator does not tell apart).
     */
    public boolean containsSlow(final T item) {
        for (final T t : items) {
            if (Objects.equals(t, item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    private int upperBound(final T item) {
        int low = 0;
        int high = items.size();
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (comparator.compare(items.get(mid), item) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
