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
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Refreshes the entities a data source caches from its server (e.g. its tables metadata).
 */
@SuppressWarnings("unused")
public class UxRefreshDataSourceQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxRefreshDataSourceQueryMeta RefreshDataSource = new UxRefreshDataSourceQueryMeta();

    protected UxRefreshDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.RefreshDataSource);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceName = params.getExistingStringParameter("dataSource");
        // Runs under the schema update named "RefreshDataSource", so the refreshed cached entities
        // are kept in the definition.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "RefreshDataSource", (lock, schema) -> {
                refresh(context, UxBuilderEntities.dataSource(lock, schema, dataSourceName));
                // Replies performed even when refresh returned false because the data source is
                // not a base data source.
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, RefreshDataSource, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * Runs the action with an opened connection of the data source (closed afterwards).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <R> R withConnection(UxQueryContext context, IOlapBuilderDataSource dataSource, ConnectionAction<R> action) throws UxBuilderSchemaServiceException {
        // Stays null until creation succeeds, so finally never closes a connection that was never
        // created.
        IOlapBuilderConnection connection = null;
        try {
            connection = dataSource.createConnection(context.asRuntimeContext(), true);
            // If open fails, finally still closes the connection created just above.
            connection.open(context.asRuntimeContext());
            return action.apply(connection);
        } catch (OlapBuilderErrorException ex) {
            // Builder errors become a service exception carrying the same error. Other exceptions
            // pass through unchanged, after the connection is closed.
            throw new UxBuilderSchemaServiceException(ex, ex.getError());
        } finally {
            // Close always runs once the action returns, so the action must not keep the
            // connection for later use.
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * The action may throw OlapBuilderErrorException; withConnection turns it into
     * UxBuilderSchemaServiceException.
     */
    @FunctionalInterface
    public interface ConnectionAction<R> {
        R apply(IOlapBuilderConnection connection) throws OlapBuilderErrorException;
    }

    /**
     * Returns false without connecting for data sources that are not OlapBuilderBaseDataSource.
     * Otherwise it returns the result of refreshCachedEntities.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static boolean refresh(UxQueryContext context, IOlapBuilderDataSource dataSource) throws UxBuilderSchemaServiceException {
        if (!(dataSource instanceof OlapBuilderBaseDataSource baseDataSource)) {
            return false;
        }
        return withConnection(context, dataSource, connection -> baseDataSource.refreshCachedEntities(connection));
    }
}
