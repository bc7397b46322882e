/*
 * Builds a SqlTidyTable from rows that a table definition pushes to a listener registered in the
 * constructor. The callback updates the shared column list, row count and truncation flag as each
 * row arrives. toTidyTable should be called after the rows have been delivered, and it finalizes
 * every column.
 */
package rallemex.dorvefen.tidytable.sql;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SqlTidyTableHelper {

    private final int maxRowCount;
    private final List<SqlTidyTableColumn> tidyColumns = new ArrayList<>();
    private boolean maxRowCountReached = false;
    private int rowCount = 0;

    public SqlTidyTableHelper(IOlapBuilderDataTableDef<?> table, @Nullable Integer maxRowCount) {
        // A null cap means no limit.
        this.maxRowCount = maxRowCount != null ? maxRowCount : Integer.MAX_VALUE;

        // The helper receives rows only through this callback, so it must be built before the
        // table starts emitting rows.
        table.addListener(new OlapBuilderAbstractTableListener() {
            @Override
            public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row) {
                return SqlTidyTableHelper.this.onNewRow(context, columns, row);
            }
        });
    }

    /**
     * Returns true only when the row was stored, and false on cancellation or once the cap is
     * reached.
     */
    private boolean onNewRow(OlapBuilderContext context, List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
        if (context.isCancelling()) {
            return false;
        }

        // With a cap of 3, rows 1 to 3 are stored, and the fourth call sets the flag and is
        // refused.
        if (rowCount >= maxRowCount) {
            maxRowCountReached = true;
            return false;
        }

        rowCount++;

        // Columns are created from the first stored row's column names, and later rows are matched
        // to them by position. If no row is ever stored, the table has no columns.
        if (tidyColumns.isEmpty()) {
            for(IOlapBuilderDataColumnDef column : columns) {
                tidyColumns.add(new SqlTidyTableColumn(column.getName()));
            }
        }

        int size = columns.size();

        for(int idx = 0; idx < size ; idx++) {
            IOlapBuilderDataColumnDef column = columns.get(idx);
            OlapScalarEntity<?> value = row.getJavaNativeDataValueAsScalarEntity(column);
            SqlTidyTableColumn tidyColumn = tidyColumns.get(idx);

            tidyColumn.addScalarEntity(value);
        }

        return true;
    }

    public SqlTidyTable toTidyTable(boolean json) {
        for(SqlTidyTableColumn tidyColumn : tidyColumns) {
            tidyColumn.inferType();
            tidyColumn.compact();
            tidyColumn.freeze();
        }

        // The cap passed on is Integer.MAX_VALUE when no cap was given.
        return SqlTidyTable.create(json, tidyColumns, rowCount, maxRowCount, maxRowCountReached);
    }
}
