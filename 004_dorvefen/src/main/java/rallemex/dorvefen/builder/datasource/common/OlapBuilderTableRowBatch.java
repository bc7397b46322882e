package rallemex.dorvefen.builder.datasource.common;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Consecutive rows of a table processed together; the first one has the given row number.
 */
public class OlapBuilderTableRowBatch {

    /**
     * Row number of the first row: the row at position i has number rowOffset + i, e.g. offset
     * 1000 and position 5 give row 1005.
     */
    private final int rowOffset;
    private final List<IOlapBuilderTableRow> rows = new ArrayList<>();

    public OlapBuilderTableRowBatch(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public void addRow(IOlapBuilderTableRow row) {
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * The live list is returned, so rows added later show through it.
     */
    public List<IOlapBuilderTableRow> getRows() {
        return rows;
    }

    public int getRowOffset() {
        return rowOffset;
    }
}
