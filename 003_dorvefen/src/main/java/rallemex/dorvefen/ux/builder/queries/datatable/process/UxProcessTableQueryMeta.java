package rallemex.dorvefen.ux.builder.queries.datatable.process;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTableReference;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads all the rows of a data table or view (as a load does): the reply holds the row count and the time taken.
 */
@SuppressWarnings("unused")
public class UxProcessTableQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; createAction builds its actions against it.
     */
    public static final UxProcessTableQueryMeta ProcessTable = new UxProcessTableQueryMeta();

    protected UxProcessTableQueryMeta() {
        super(UxConsoleConstants.QueryName.ProcessTable);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Neither parameter is required on its own, but at least one must be given.
        UxBuilderTablePathName tableName = params.getTableNameParameter("table");
        String viewName = params.getStringParameter("view");
        // This is checked at parse time, so a request with neither fails before any schema is
        // read.
        if (tableName == null && viewName == null) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "table|view");
        }
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            IOlapBuilderTabularDataDef data;
            // If both a table and a view are named, the table wins and the view is ignored.
            if (tableName != null) {
                UxBuilderTableReference table = UxBuilderEntities.dataTable(lock, schema, tableName);
                // Before the read, the table is given the data source it was found under.
                table.table.setDataSource(table.dataSource);
                data = table.table;
            } else {
                data = UxBuilderEntities.dataView(lock, schema, viewName);
            }
            // Timing starts before the pool is created, so the reported time covers opening
            // connections as well as reading rows.
            long start = System.nanoTime();
            // This is a one-element array because the row callback is a lambda and cannot assign a
            // local variable.
            long[] rowCount = {0};
            OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
            try {
                OlapBuilderTableHelper.readTabularData(context.getOlapEngineRequestContext(), context.getBuilderSnapshot(), connectionPool,
                    schema.getDefinition(lock), data, row -> {
                        // Checked on every row, so a cancellation stops a long read part-way
                        // instead of after the last row.
                        context.assertNotCancelling("processing the table [" + data.getName() + "]");
                        rowCount[0]++;
                        // Returns true for every row; counting is the only work done per row.
                        return true;
                    });
            } finally {
                // Closed in finally, so the pool is released even when the read fails or the
                // cancel check throws.
                connectionPool.close();
            }
            UxBabylonService babylon = context.getUxBabylonService();
            List<UxTableRow> rows = new ArrayList<>();
            // The reply is a two-row property table, e.g. rowCount "125000" followed by the
            // formatted processing time.
            rows.add(UxTableRow.createAsPreValue(babylon.translate("rowCount"), String.valueOf(rowCount[0])));
            // Given the start timestamp, not a duration.
            rows.add(UxTableRow.createAsPreValue(babylon.translate("processingTime"), CdTimeUtils.formatNanosEx(start)));
            return UxReply.success(new UxPropertyTableReplyPayload(UxTable.create(null, UxTableHeaders.create(babylon, "property", "value"), rows)));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, ProcessTable, schemaId)
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()), new UxField(babylon, "view", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
