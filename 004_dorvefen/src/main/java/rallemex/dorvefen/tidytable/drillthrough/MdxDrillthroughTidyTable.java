package rallemex.dorvefen.tidytable.drillthrough;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;

import java.util.List;

/**
 * A drill-through statement returns one or more rows of facts.
 * This class contains these rows and each column contains only one type of element (long, double, String, date, boolean ...)
 */
@SuppressWarnings("unused")
public class MdxDrillthroughTidyTable {

    /**
     * The class id is kept as a field so that it is written out alongside the columns whenever the
     * table is serialized by reflection.
     */
    private final TidyTableClassID classID = TidyTableClassID.MDX_DRILLTHROUGH_TABLE;

    private final List<MdxDrillthroughTidyTableColumn> columns;

    /**
     * The ACTUAL row count
     */
    private final int rowCount;

    /**
     * If tidyMaxRowCountReached then contains the max number of rows to process
     */
    private final int tidyMaxRowCount;

    /**
     * True when result table has been truncated because it contained too many rows
     */
    private final boolean tidyMaxRowCountReached;

    private MdxDrillthroughTidyTable(List<MdxDrillthroughTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached) {
        this.columns = columns;
        this.rowCount = rowCount;
        this.tidyMaxRowCount = maxRowCount;
        this.tidyMaxRowCountReached = maxRowCountReached;
    }

    /**
     * When json is true, every column is switched to its NaN marker before the table is returned,
     * so callers receive it already prepared for JSON output.
     */
    public static MdxDrillthroughTidyTable create(boolean json, List<MdxDrillthroughTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached) {
        MdxDrillthroughTidyTable table = new MdxDrillthroughTidyTable(columns, rowCount, maxRowCount, maxRowCountReached);

        // The NaN marker is applied only for JSON output; other callers keep the column data as it
        // is.
        if (json) {
            table.setNaN();
        }

        return table;
    }

    /**
     * When this object is used to generate JSON it makes sense to have NaN marker
     * rather than columns data spread on many lines by gson pretty-json.
     */
    private void setNaN() {
        for(MdxDrillthroughTidyTableColumn column : columns) {
            column.setNaN();
        }
    }
}
