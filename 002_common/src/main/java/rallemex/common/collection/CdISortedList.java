package rallemex.common.collection;

import org.jetbrains.annotations.Nullable;

/**
 * A list kept sorted by a comparator (or the natural order); an added item goes after the equal
 * ones already there.
 */
public interface CdISortedList<T> extends Iterable<T> {

    void add(T item);

    /**
     * Adds the item unless an equal one (comparator wise) is already there; true when added.
     */
    boolean addIfAbsent(T item);

    T get(int index);

    int size();

    long getLongSize();

    boolean isEmpty();

    @Nullable
    T first();

    @Nullable
    T last();

    void removeLastItem();

    /**
     * Binary search: the index of an equal item (comparator wise) or -(insertion point) - 1.
     */
    int indexOf(T item);

    boolean contains(T item);
}
