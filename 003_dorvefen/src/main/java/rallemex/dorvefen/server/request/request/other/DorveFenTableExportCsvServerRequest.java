package rallemex.dorvefen.server.request.request.other;

import org.apache.log4j.Logger;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;

/**
 * The export (as CSV) of a table of a schema data source: registered with the request status
 * manager so that it is listed (and can be cancelled) as any running request.
 */
public class DorveFenTableExportCsvServerRequest extends DorveFenRequest {

    /**
     * Extends DorveFenRequest rather than a server request, so it has no tasks, context or reply
     * of its own.
     */
    private final String schemaName;

    private final String tableName;

    public DorveFenTableExportCsvServerRequest(OlapRequestId requestId, String schemaName, String tableName) {
        super(requestId);
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String getSchema() {
        return schemaName;
    }

    @Override
    public String getMdxForCancelReport() {
        // There is no MDX to show when the export is cancelled.
        return null;
    }

    @Override
    public boolean isUiMonitored() {
        // True, so the export is listed in the monitoring with the other running requests.
        return true;
    }

    @Override
    public DorveFenRequestCategory getCategory() {
        return DorveFenRequestCategory.UX;
    }

    @Override
    public DorveFenRequestKind getKind() {
        return DorveFenRequestKind.OTHER;
    }

    @Override
    public String getInternalTypeName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "Table Export (CSV)";
    }

    @Override
    public Logger getLogger() {
        return OlapLoggers.REQUEST;
    }

    @Override
    public String getLoggerInfo() {
        // For schema "sales" and table "orders" this gives "[export-csv] sales / orders".
        return "[export-csv] " + schemaName + " / " + tableName;
    }
}
