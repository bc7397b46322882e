package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The save point of a table loaded incrementally: the marker of the rows read (the greatest value
 * of the incremental load column).
 */
public class IncrLoadTableSavePoint {

    private final String tableId;
    private final String tableName;
    private final IncrLoadMarker marker;

    public IncrLoadTableSavePoint(IOlapBuilderDataTableDef table) {
        this.tableId = table.getId();
        this.tableName = table.getName();
        // The table creates the marker, given this save point.
        this.marker = table.createIncrLoadMarker(this);
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public IncrLoadMarker getMarker() {
        return marker;
    }

    /**
     * The rows read from the table while its facts are loaded update the marker.
     */
    public void addListenerForLoadFacts(IOlapBuilderDataTableDef table) {
        // Without an incremental load column no listener is added, and loads never update the
        // marker.
        String columnName = table.getIncrementalLoadColumnName();
        if (columnName == null) {
            return;
        }
        table.addListener(new OlapBuilderAbstractTableListener() {
            @Override
            public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
                                    IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
                                    @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row) {
                // The column is looked up by name on each row; tabular data that does not select
                // it leaves the marker unchanged.
                IOlapBuilderDataColumnDef column = tabularData.getSelectedColumn(columnName);
                if (column != null) {
                    marker.onValue(row.getJavaNativeDataValue(column));
                }
                return true;
            }
        });
    }

    @Override
    public String toString() {
        return tableName + " [" + tableId + "] : " + marker;
    }
}
