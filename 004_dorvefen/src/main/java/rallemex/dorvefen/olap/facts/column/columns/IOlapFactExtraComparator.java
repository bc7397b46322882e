package rallemex.dorvefen.olap.facts.column.columns;

/**
 * Breaks the ties of a binary search on one column by comparing the searched key's other columns
 * with the row's.
 */
public interface IOlapFactExtraComparator {

    /**
     * The sign follows compareTo: negative when the searched key sorts before the row.
     */
    int compareOtherColumns(int rowId);
}
