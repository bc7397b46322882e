/*
 * Runs one SQL statement against a named JDBC data source of a loaded schema and returns the rows
 * as a GVI response. doExecute records the request details, loads the schema under a read lock,
 * and resolves the data source through the caller's schema permissions. It then either runs the
 * SQL through executeSqlQuery or, when the SQL is empty, builds an empty tidy table. The table is
 * serialized by GviTidySerializerUtils when the parameters are the shared JSON instance, and
 * otherwise rendered as JSON bytes. Failures at each stage are returned as GviError responses
 * instead of being thrown.
 */
package rallemex.dorvefen.server.gvi.request.executesql;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryContext;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.gvi.GviTidySqlSelectJsonHelper;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviJsonResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviQueryKind;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.tidy.serialize.GviTidySerializerUtils;
import rallemex.dorvefen.tidytable.sql.SqlTidyTable;
import rallemex.dorvefen.tidytable.sql.SqlTidyTableHelper;

import java.io.IOException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviExecuteSqlQuery extends GviSchemaOlapEngineQuery {
	private final String                         jdbcDataSourceName;
	private final String                         sql;
	@Nullable
	private final Integer                        tidyMaxRowCount;

	public GviExecuteSqlQuery(@NotNull DataSourceParameters dsParams, @NotNull String uuid, String schema, String jdbcDataSourceName, String sql, @Nullable Integer tidyMaxRowCount) {
		super(dsParams, uuid, schema);

		this.jdbcDataSourceName = jdbcDataSourceName;
		this.sql = sql;
		// Both null and -1 store null, so -1 from a caller means the same as leaving the limit
		// out; 500 stays 500 and -1 becomes null.
		this.tidyMaxRowCount = tidyMaxRowCount != null ? tidyMaxRowCount == -1 ? null : tidyMaxRowCount : null;
	}

	@NotNull
	public GviQueryKind getKind() {
		return GviQueryKind.SQL;
	}

	@NotNull
	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Execute SQL";
	}

	@Override
	@NotNull
	protected GviResponse doExecute(@NotNull GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException {
		OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
		engineRequestContext.onDetailAdded("JDBC Data Source", jdbcDataSourceName);
		// Details are added before any of the steps below that can return an error response.
		engineRequestContext.onSqlDetailAdded("SQL", getSchema(), jdbcDataSourceName, sql);

		OlapSchema schema = getExistingLoadedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ);

		IOlapSchemasPermission schemasPermissions = engineRequestContext.getSchemasPermissions();
		IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(engineRequestContext, schema, true);

		OlapBuilderBaseDataSource<?> ds = schema.getReportingDataSource(permissions, jdbcDataSourceName);
		// instanceof is also false for a null result, so a missing data source and a non-JDBC one
		// both give DATA_SOURCE_NOT_FOUND.
		if (!(ds instanceof OlapBuilderJdbcDataSource)) {
			return asError(dsParameters, new GviError(GviErrorCode.DATA_SOURCE_NOT_FOUND, jdbcDataSourceName));
		}

		SqlTidyTable tidyTable;
		if (!CdStringUtils.isEmpty(sql)) {
			OlapBuilderJdbcDataSource jdbcDataSource = (OlapBuilderJdbcDataSource) ds;

			// A new error manager and connection pool are built for each request; the finally
			// block closes the pool whether the query succeeds or throws.
			OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
			OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
			try {
				IOlapBuilderDataTableDef<?> table = jdbcDataSource.createTableForExecuteSql(engineRequestContext, connectionPool, errorManager, sql);
				tidyTable = executeSqlQuery(engineRequestContext, connectionPool, table);
			} catch (RuntimeException ex) {
				OlapLoggers.REQUEST.error("JDBC Data Source [" + jdbcDataSourceName + "] SQL error", ex);
				return asError(dsParameters, new GviError(GviErrorCode.DATA_SOURCE_STATEMENT_ERROR, ex.getMessage()));
			} finally {
				connectionPool.close();
			}
		} else {
			// Null or empty SQL never touches the data source; the flag passed is the same
			// JSON-parameters test used for serialization below.
			tidyTable = SqlTidyTable.create(dsParameters == GviTidySerializerUtils.DS_PARAMS_JSON);
		}

		// Reference comparison against the shared DS_PARAMS_JSON constant, not equals, picks the
		// serializer path.
		if (dsParameters == GviTidySerializerUtils.DS_PARAMS_JSON) {
			try {
				return GviTidySerializerUtils.asSqlResponse(engineRequestContext, this, tidyTable);
			} catch (IOException ex) {
				OlapLoggers.REQUEST.error("SQL " + engineRequestContext.getRequestId().getId() + " could not serialize the response", ex);
				return asError(dsParameters, new GviError(GviErrorCode.RESPONSE_SERIALIZATION_ERROR, ex.getMessage()));
			}
		}

		// Any other parameter object goes through the JSON renderer and is wrapped as a JSON
		// response.
		byte[] json = GviTidySqlSelectJsonHelper.renderJsonResponse(queryContext, dsParameters, tidyTable);
		return new GviJsonResponse(dsParameters, json);
	}

	/**
	 * Sets up builder load executors in table-browsing mode, creates the tidy-table helper before
	 * processTables runs on the single table, and then reads the result through toTidyTable.
	 */
	private SqlTidyTable executeSqlQuery(OlapEngineRequestContext requestContext, OlapBuilderConnectionPool connectionPool, IOlapBuilderDataTableDef table) {
		OlapReportQueryContext context = new OlapReportQueryContext(requestContext);

		boolean forTableBrowsing = true;
		try {
			OlapThreadPoolExecutorTaskSchedulingPolicy policy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
			requestContext.setupBuilderLoadExecutors(forTableBrowsing);

			SqlTidyTableHelper tidyTableBuilder = new SqlTidyTableHelper(table, tidyMaxRowCount);
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, policy, Collections.singletonList(table));

			return tidyTableBuilder.toTidyTable(dsParameters == GviTidySerializerUtils.DS_PARAMS_JSON);
		} finally {
			// Released with the same flag used for setup, also when processing throws.
			requestContext.releaseBuilderLoadExecutors(forTableBrowsing);
		}
	}
}
