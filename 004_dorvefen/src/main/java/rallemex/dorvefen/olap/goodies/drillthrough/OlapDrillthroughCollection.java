package rallemex.dorvefen.olap.goodies.drillthrough;

import java.util.List;

/**
 * The rows of the facts behind a cell (DRILLTHROUGH): at most the requested count of rows are
 * collected out of all the rows of the cell.
 */
public class OlapDrillthroughCollection {

    private final OlapDrillthroughCollectionHeader header;
    private final List<OlapDrillthroughCollectionRow> rows;
    private final long drillthroughRowsCount;

    public OlapDrillthroughCollection(OlapDrillthroughCollectionHeader header, List<OlapDrillthroughCollectionRow> rows, long drillthroughRowsCount) {
        this.header = header;
        this.rows = rows;
        this.drillthroughRowsCount = drillthroughRowsCount;
    }

    public OlapDrillthroughCollectionHeader getHeader() {
        return header;
    }

    public List<OlapDrillthroughCollectionRow> getRows() {
        return rows;
    }

    /**
     * Can be below getDrillthroughRowsCount when the rows were capped.
     */
    public int getActualCollectedRowsCount() {
        return rows.size();
    }

    /**
     * All the rows of the cell, collected or not.
     */
    public long getDrillthroughRowsCount() {
        return drillthroughRowsCount;
    }

    public boolean isTruncated() {
        // True when fewer rows were collected than the cell has, e.g. 100 collected out of 250; a
        // count of 0 with no rows is not truncated.
        return rows.size() < drillthroughRowsCount;
    }
}
