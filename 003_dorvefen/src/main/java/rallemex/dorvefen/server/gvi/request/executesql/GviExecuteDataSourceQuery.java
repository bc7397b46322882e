/*
 * Runs one named reporting data source of a schema for a GVI request and answers with its result
 * as JSON. doExecute loads the schema under a read lock and resolves the caller's permissions for
 * it. It then looks the data source up through those permissions and hands the work to
 * GviExecuteDataSourceQueryProcessor. A data source that is not found, or a statement failure
 * reported through OlapTunneledException, comes back as a GVI error response rather than as a
 * thrown exception.
 */
package rallemex.dorvefen.server.gvi.request.executesql;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.exception.OlapTunneledException;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviJsonResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

import org.apache.log4j.Logger;

public class GviExecuteDataSourceQuery extends GviSchemaOlapEngineQuery {

    private final static Logger LOGGER = OlapLoggers.WEB_REPORTING_DATASOURCE_EVALUATION;

    /**
     * Name of the reporting data source to run; it is also put into the not-found error and the
     * log message.
     */
    private final String dataSource;
    /**
     * Request parameters such as the row limit and axis settings, passed through to the processor
     * unchanged.
     */
    private final OlapReportQueryParameters params;

    public GviExecuteDataSourceQuery(DataSourceParameters dsParams, String uuid, String schema, String dataSource, OlapReportQueryParameters params) {
        super(dsParams, uuid, schema);
        this.dataSource = dataSource;
        this.params = params;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Execute Data Source Query";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException {
        OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
        OlapSchema schema =  getExistingLoadedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ);

        IOlapSchemasPermission schemasPermissions = engineRequestContext.getSchemasPermissions();
        // The permissions, not just the name, are passed to the lookup below, so which data source
        // comes back depends on the caller's access.
        IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(engineRequestContext, schema, true);

        OlapBuilderBaseDataSource<?> ds = schema.getReportingDataSource(permissions, dataSource);
        // A null lookup returns DATA_SOURCE_NOT_FOUND carrying the requested name, and no
        // processor is created.
        if (ds == null) {
            return asError(dsParameters, new GviError(GviErrorCode.DATA_SOURCE_NOT_FOUND, dataSource));
        }

        try {
            GviExecuteDataSourceQueryProcessor processor = new GviExecuteDataSourceQueryProcessor(engineRequestContext, schema, dsParameters, ds, params);
            byte[] json = processor.executeQuery();
            return new GviJsonResponse(dsParameters, json);
        } catch (OlapTunneledException ex) {
            LOGGER.error("DataSource [" + dataSource + "] statement error", ex);
            Exception error = ex.getActual();
            return asError(dsParameters, new GviError(GviErrorCode.DATA_SOURCE_STATEMENT_ERROR, error.getMessage()));
        }
    }
}
