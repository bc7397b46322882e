/*
 * Turns a JSON payload of table or pivot-table data into another output format by picking a helper
 * from the declared input format and returning that helper's response. The query has no schema and
 * never writes one. Any IOException from the helper is logged and returned as an internal-error
 * response rather than thrown.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class GviFormatDataQuery extends GviQuery {

    /**
     * The input format picks the helper class, and the output format is handed to that helper
     * unchanged.
     */
    private final GviConstants.DataFormat inputFormat;
    private final GviConstants.DataFormat outputFormat;
    @Nullable
    private final String dataName;
    private final String data;

    public GviFormatDataQuery(DataSourceParameters dsParams, String uuid, GviConstants.DataFormat inputFormat, GviConstants.DataFormat outputFormat, @Nullable String dataName, String data) {
        super(dsParams, uuid);
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.dataName = dataName;
        this.data = data;
    }

    @Nullable
    @Override
    public String getSchema() {
        // No schema applies because the query only reshapes data that the caller supplies.
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Format Data";
    }

    @Override
    public GviResponse execute(GviQueryContext queryContext) {
        try {
            // Each branch builds a new helper per call, so helpers keep no state between requests.
            switch (inputFormat) {
                case table: {
                    GviFormatTableDataHelper dataHelper = new GviFormatTableDataHelper(queryContext, dsParameters, outputFormat, dataName, data);
                    return dataHelper.formatData();
                }
                case pivotTable: {
                    GviFormatPivotTableDataHelper dataHelper = new GviFormatPivotTableDataHelper(queryContext, dsParameters, outputFormat, dataName, data);
                    return dataHelper.formatData();
                }
                default:
                    // Reached for any input format other than table or pivotTable, and reported as
                    // an error response rather than an exception.
                    return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, "unexpected input data format [" + inputFormat + "]"));
            }

        } catch (IOException unlikely) {
            // formatData can throw the checked IOException, so this handler is needed for the code
            // to compile, and it keeps the failure inside the response.
            OlapLoggers.GVI_REQUEST.error("GVI request error", unlikely);
            return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
    }
}
