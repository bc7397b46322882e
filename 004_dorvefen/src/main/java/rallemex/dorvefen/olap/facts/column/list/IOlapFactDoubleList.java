package rallemex.dorvefen.olap.facts.column.list;

import rallemex.common.collection.CdComparableArray;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;

/**
 * Paginated list of double facts; vector columns keep the values of a row at consecutive positions
 * (from inclusive, to exclusive).
 */
public interface IOlapFactDoubleList extends IOlapFactList {

    double getQuick(int rowId);

    void setQuick(int rowId, double val);

    void add(double val);

    /**
     * Writes a row that may be past the current size, from any thread.
     */
    void setNew(int rowId, double val);

    /**
     * First row at or after start holding the value, -1 if none.
     */
    int lookup(double lookupValue, int start);

    void addVector(CdComparableArray values);

    /**
     * A row of a vector column spans from to to, so its length is to - from; e.g. three values at
     * position 6 are read with (6, 9).
     */
    IOlapDoubleValueIterable getVector(int from, int to);

    Comparable getComparable(int from, int to);
}
