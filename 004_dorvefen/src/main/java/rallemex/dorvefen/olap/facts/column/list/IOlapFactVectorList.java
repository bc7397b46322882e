package rallemex.dorvefen.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;

import org.jetbrains.annotations.Nullable;

/**
 * One vector of values (or null) per row.
 */
public interface IOlapFactVectorList extends IOlapFactList {

    @Nullable
    Comparable getComparable(int rowId);

    boolean isNull(int rowId);

    /**
     * A null array adds a null row, reported by isNull.
     */
    void add(@Nullable CdComparableArray values);
}
