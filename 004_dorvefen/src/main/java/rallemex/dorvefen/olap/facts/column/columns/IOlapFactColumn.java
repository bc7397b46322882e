package rallemex.dorvefen.olap.facts.column.columns;

import org.jetbrains.annotations.Nullable;

/**
 * A column of values, one per row, appended in row order.
 */
public interface IOlapFactColumn<T> {

    int size();

    @Nullable
    Comparable getValueAsObject(int rowId);

    /**
     * A null value still takes a row, keeping later row ids aligned.
     */
    void addNewValue(@Nullable T value);

    void trimToSize();

    long sizeOf();
}
