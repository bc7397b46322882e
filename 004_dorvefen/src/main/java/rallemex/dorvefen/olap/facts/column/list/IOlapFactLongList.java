package rallemex.dorvefen.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;

/**
 * Paginated list of long facts; vector columns keep the values of a row at consecutive positions
 * (from inclusive, to exclusive).
 */
public interface IOlapFactLongList extends IOlapFactList {

    long getQuick(int rowId);

    void setQuick(int rowId, long val);

    void add(long val);

    /**
     * Writes a row that may be past the current size, from any thread.
     */
    void setNew(int rowId, long val);

    /**
     * First row at or after start holding the value, -1 if none.
     */
    int lookup(long lookupValue, int start);

    void addVector(CdComparableArray values);

    /**
     * Half-open range: a row of three values stored at positions 3, 4 and 5 is read with (3, 6).
     */
    IOlapDoubleValueIterable getVector(int from, int to);

    Comparable getComparable(int from, int to);

    /**
     * Makes room for offset + 1 values and returns the page holding the offset, or null when the
     * pages are not plain arrays.
     */
    long[] ensureCapacity(int offset);

    /**
     * A new empty list of the same kind, for the null flags of a boolean list.
     */
    IOlapFactLongList createForBooleanNulls();
}
