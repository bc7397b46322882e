package rallemex.dorvefen.olap.facts.column.list;

import org.jetbrains.annotations.Nullable;

/**
 * Paginated list of nullable comparable facts.
 */
public interface IOlapFactComparableList<T extends Comparable> extends IOlapFactList {

    @Nullable
    T getQuick(int rowId);

    void setQuick(int rowId, @Nullable T value);

    /**
     * A null is stored as a row of its own, so row ids stay aligned with the fact rows.
     */
    void add(@Nullable T value);

    int lookup(Comparable lookupValue, int start);
}
