/*
 * Returns the server's last data-update time for one schema, read from the OLAP engine request
 * context. The time is wrapped as a single-key JSON object in the only text cell of a one-row GVI
 * data table. Table building and error handling follow the same pattern as the other report
 * queries here.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.utils.GviJsonWriter;

import org.jetbrains.annotations.Nullable;

public class GviSchemaLastUpdateReportQuery extends GviQuery {

    /**
     * Supplied by the constructor; it is used only for the timestamp lookup in execute.
     */
    private final String schema;

    public GviSchemaLastUpdateReportQuery(DataSourceParameters dsParameters, String uuid, String schema) {
        super(dsParameters, uuid);
        this.schema = schema;
    }

    @Override
    public boolean isMonitored() {
        return false;
    }

    @Override
    @Nullable
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Schema Last Update";
    }

    @Override
    public GviResponse execute(GviQueryContext queryContext) {
        final OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();

        // Whatever getSchemaLastDataUpdatedTime returns, including for a schema it does not know,
        // is passed to the client unchanged.
        final long timestamp = engineRequestContext.getSchemaLastDataUpdatedTime(schema);
        final String json = serializeAsJson(timestamp);

        final DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("alert-schedule-list", ValueType.TEXT, "Alert Schedule List"));

        final TableRow row = new TableRow();
        row.addCell(json);

        try {
            // addRow throws TypeMismatchException when the cell's type does not match the
            // column's. That case becomes an INTERNAL_ERROR response.
            table.addRow(row);
        } catch (TypeMismatchException ex) {
            return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));
        }
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    /**
     * The counter parameter carries the timestamp above. The output has only the "timestamp" key.
     */
    private String serializeAsJson(long counter) {
        final GviJsonWriter writer = new GviJsonWriter();

        writer.write("{")
                .write("timestamp", counter)
                .write("}")
        ;

        return writer.asString();
    }
}
