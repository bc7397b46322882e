package rallemex.dorvefen.ux.builder.queries.datatable;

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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTableReference;
import rallemex.dorvefen.ux.builder.queries.datasource.UxRefreshDataSourceQueryMeta;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Discovers again the columns of a data table from its data source.
 */
@SuppressWarnings("unused")
public class UxRefreshDataTableQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance of this query; createAction builds its actions from it.
     */
    public static final UxRefreshDataTableQueryMeta RefreshDataTable = new UxRefreshDataTableQueryMeta();

    protected UxRefreshDataTableQueryMeta() {
        super(UxConsoleConstants.QueryName.RefreshDataTable);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The table name is read while the request is parsed, before the schema update starts.
        UxBuilderTablePathName tableName = params.getExistingTableNameParameter("table");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "RefreshDataTable", (lock, schema) -> {
                UxBuilderTableReference table = UxBuilderEntities.dataTable(lock, schema, tableName);
                // Column discovery belongs to base data tables only. Any other kind is rejected
                // before the table is touched.
                if (!(table.table instanceof OlapBuilderBaseDataTable baseTable)) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "table", tableName.asErrorInfo()));
                }
                // This comes before discovery, so the data source is already set even if discovery
                // then fails.
                table.table.setDataSource(table.dataSource);
                OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager();
                // A connection to the table's data source is opened through the data source
                // refresh query, and the discovered columns are returned through it.
                List columns = UxRefreshDataSourceQueryMeta.withConnection(context, table.dataSource,
                    connection -> baseTable.discoverAllColumns(context.asRuntimeContext(), connection, errorManager));
                // This is reached only when discovery returned. After a failure the previous
                // columns stay in place.
                table.table.setAllColumns(columns);
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    /**
     * Builds the action with an empty table field, for the client to fill.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, RefreshDataTable, schemaId)
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
