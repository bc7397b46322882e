package rallemex.dorvefen.ux.builder.queries.datasource;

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

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Refreshes the entities every data source of the schema definition caches from its server.
 */
@SuppressWarnings("unused")
public class UxRefreshDataSourcesQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxRefreshDataSourcesQueryMeta RefreshDataSources = new UxRefreshDataSourcesQueryMeta();

    protected UxRefreshDataSourcesQueryMeta() {
        super(UxConsoleConstants.QueryName.RefreshDataSources);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // A single schema update covers every data source, so all refreshes share one lock and one
        // update.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "RefreshDataSources", (lock, schema) -> {
                // Each data source opens and closes its own connection. The booleans returned by
                // refresh are ignored, so non-base data sources are simply passed over.
                schema.forEachDataSource(lock, dataSource -> UxRefreshDataSourceQueryMeta.refresh(context, dataSource));
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    /**
     * No parameters: the action always applies to every data source of the schema.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, RefreshDataSources, schemaId)
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
