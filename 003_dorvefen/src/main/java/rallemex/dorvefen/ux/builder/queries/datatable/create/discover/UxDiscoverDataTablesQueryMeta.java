package rallemex.dorvefen.ux.builder.queries.datatable.create.discover;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.ux.builder.queries.datasource.UxRefreshDataSourceQueryMeta;

import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The names of the tables a data source offers (optionally filtered), to create data tables from.
 */
@SuppressWarnings("unused")
public class UxDiscoverDataTablesQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; createAction builds its actions against it.
     */
    public static final UxDiscoverDataTablesQueryMeta DiscoverDataTables = new UxDiscoverDataTablesQueryMeta();

    protected UxDiscoverDataTablesQueryMeta() {
        super(UxConsoleConstants.QueryName.DiscoverDataTables);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The data source name must be present. The filter uses the plain getter and is passed
        // unchanged to the discovery call, so it may be absent.
        String dataSourceName = params.getExistingStringParameter("dataSource");
        String filter = params.getStringParameter("filter");
        // This works on a schema read, not an update, so listing table names never changes the
        // definition.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, dataSourceName);
            // A data source that cannot discover tables gets a successful reply with performed set
            // to false and a "not supported" message, not an error. Past this check baseDataSource
            // is definitely assigned, so the connection lambda below can use it.
            if (!(dataSource instanceof OlapBuilderBaseDataSource baseDataSource) || !baseDataSource.isDiscoverTablesSupported()) {
                return UxReply.actionSuccess(new UxActionPerformed(false, "not supported"));
            }
            // The refresh-data-source query's helper opens and handles the connection. The lambda
            // only lists the names.
            List<String> names = UxRefreshDataSourceQueryMeta.withConnection(context, dataSource,
                connection -> baseDataSource.discoverAllTablesNames(connection, true, filter));
            // The names are copied into a fresh list before they go into the reply.
            return UxReply.actionSuccess(new UxActionPerformed(true, new ArrayList<>(names)));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DiscoverDataTables, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "filter", new UxFieldMeta(UxFieldTypes.STRING, true, false, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
