/*
 * Runs a reporting data source and turns its result into GVI JSON bytes. R data sources take one
 * path: they run an optional MDX statement, feed its result to an R script and build the JSON from
 * the script's table, with a per-schema result cache checked first and filled afterwards. Every
 * other data source builds a table definition, optionally wraps it to apply a row limit, processes
 * it with the builder load executors and serializes it. Both paths wrap any RuntimeException in
 * OlapTunneledException, so the caller can turn it into an error response. The connection pool and
 * the builder executors are taken per call and released in finally blocks.
 */
package rallemex.dorvefen.server.gvi.request.executesql;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.ICdException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSourceR;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryContext;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderDataTableWrapper;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.exception.OlapTunneledException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.cache.GviExecuteDataSourceQueryParams;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.result.OlapResScalarEntityTable;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.method.IOlapModuleExecutor;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.executemdx.GviRDataSourceResultStoreReferenceKey;
import rallemex.dorvefen.server.gvi.request.executemdx.GviResultStoreSerializer;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenReportQueryJsonBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class GviExecuteDataSourceQueryProcessor {

    private final OlapEngineRequestContext requestContext;
    private final DataSourceParameters dsParams;
    private final OlapBuilderBaseDataSource dataSource;
    private final OlapReportQueryParameters params;
    private final OlapSchema schema;

    public GviExecuteDataSourceQueryProcessor(OlapEngineRequestContext requestContext, OlapSchema schema, DataSourceParameters dsParams, OlapBuilderBaseDataSource dataSource, OlapReportQueryParameters params) {
        this.requestContext = requestContext;
        this.schema = schema;
        this.dsParams = dsParams;
        this.dataSource = dataSource;
        this.params = params;
    }

    public byte[] executeQuery() throws OlapTunneledException {
        requestContext.onDetailAdded("Data Source", dataSource.getName());
        // The R branch returns before a connection pool is created, so R queries never open or
        // close one.
        if (dataSource.isR()) {
            try {
                return executeQueryForR();
            } catch (RuntimeException ex) {
                throw new OlapTunneledException(ex);
            }
        }

        // A fresh pool is made for each call. The finally block closes it even when creating the
        // table definition throws.
        OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        try {
            IOlapBuilderDataTableDef table = dataSource.createTableForExecuteDataSourceQuery(requestContext, connectionPool, errorManager, params);
            return executeQuery(connectionPool, table);
        } catch (RuntimeException ex) {
            throw new OlapTunneledException(ex);
        } finally {
            connectionPool.close();
        }
    }

    private byte[] executeQuery(final OlapBuilderConnectionPool connectionPool, IOlapBuilderDataTableDef table) {
        IOlapBuilderDataTableDef tableToProcess = table;

        OlapReportQueryContext context = new OlapReportQueryContext(requestContext);
        boolean forTableBrowsing = true;

        // MAX_ROW_COUNT is optional; when it is empty the table is processed as it is. A value
        // that is not a number makes parseInt throw NumberFormatException, which is tunneled like
        // any other runtime failure.
        String rowLimitS = params.getOptionalParam(OlapReportFieldMeta.MAX_ROW_COUNT.getName());
        if (CdStringUtils.isNotEmpty(rowLimitS)) {
            final int rowLimit = Integer.parseInt(rowLimitS);
            // The wrapper delegates to the real table and changes only the row count passed on to
            // its row readers.
            tableToProcess = new OlapBuilderDataTableWrapper(tableToProcess) {

                public int getRowLimit() {
                    return rowLimit;
                }

                @Override
                public List<IOlapBuilderTableRowReader> createRowReaders(OlapBuilderContext context, OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy, OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions, int maxRowCount) {
                    // A requested count of -1 is replaced by the limit; otherwise the larger value
                    // wins. With a limit of 500, a request of 100 becomes 500 and a request of
                    // 1000 stays 1000.
                    if (maxRowCount == -1) {
                        maxRowCount = rowLimit;
                    } else {
                        maxRowCount = Math.max(maxRowCount, rowLimit);
                    }
                    return super.createRowReaders(context, processingSchedulingPolicy, connectionPool, requestedPartitions, maxRowCount);
                }
            };
        }

        try {
            OlapThreadPoolExecutorTaskSchedulingPolicy policy = OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
            // Paired with releaseBuilderLoadExecutors in the finally block, so the executors are
            // released whether processing succeeds or throws.
            requestContext.setupBuilderLoadExecutors(true);

            String axisColumns = params.getOptionalParam(OlapReportFieldMeta.AXIS_COLUMNS.getName());
            String axisMdxBuilder = params.getOptionalParam(OlapReportFieldMeta.AXIS_MDX_BUILDER.getName());
            String headerMdxBuilder = params.getOptionalParam(OlapReportFieldMeta.HEADER_MDX_BUILDER.getName());

            // The JSON builder gets the same table instance that is processed next. toJson is
            // called only after processTables returns, so it runs on the processed table.
            GviDorveFenReportQueryJsonBuilder jsonBuilder = new GviDorveFenReportQueryJsonBuilder(requestContext, schema, dsParams, axisColumns, axisMdxBuilder, headerMdxBuilder, tableToProcess);
            OlapBuilderTableProcessingHelper.processTables(context, connectionPool, policy, Collections.singletonList(tableToProcess));
            return jsonBuilder.toJson();
        } finally {
            requestContext.releaseBuilderLoadExecutors(true);
        }
    }

    private byte[] executeQueryForR() {
        // Only the R script is read with getParam; the MDX and axis settings are optional, so a
        // script may run with no MDX input.
        GviExecuteDataSourceQueryParams queryParams = new GviExecuteDataSourceQueryParams(
                params.getOptionalParam(OlapBuilderBaseDataSourceR.MDX.getName()),
                params.getParam(OlapBuilderBaseDataSourceR.R_SCRIPT.getName()),
                params.getOptionalParam(OlapReportFieldMeta.AXIS_COLUMNS.getName()),
                params.getOptionalParam(OlapReportFieldMeta.AXIS_MDX_BUILDER.getName()),
                params.getOptionalParam(OlapReportFieldMeta.HEADER_MDX_BUILDER.getName()));

        // It stays empty until executeQueryForR$fromCache sets the cache and key. The write step
        // below reuses that cache and key, so the entry is stored under the key the lookup used.
        OlapResultCacheInfo<GviRDataSourceResultStoreReferenceKey> resultCacheInfo = new OlapResultCacheInfo(schema);

        // On a cache hit, neither the MDX statement nor the R script is run.
        byte[] cachedJson = executeQueryForR$fromCache(resultCacheInfo, queryParams);
        if (cachedJson != null) {
            return cachedJson;
        }

        OlapResSelectStatementDataSet mdxResult = executeQueryForR$mdx(queryParams.getMdx());
        OlapResScalarEntityTable rResult = executeQueryForR$rScript(queryParams.getRScript(), mdxResult);

        GviDorveFenReportQueryJsonBuilder jsonBuilder = new GviDorveFenReportQueryJsonBuilder(requestContext, schema, dsParams, queryParams.getAxisColumns(), queryParams.getAxisMdxBuilder(), queryParams.getHeaderMdxBuilder(), rResult);
        byte[] json = jsonBuilder.toJson();

        // A result is stored only when the JSON is not null and the cache info reports that
        // writing is enabled.
        if ((json != null) && resultCacheInfo.isCacheWriteEnabled()) {
            GviRDataSourceResultStoreReferenceKey resultKey = resultCacheInfo.getResultKey();
            OlapResultCache resultCache = resultCacheInfo.getResultCache();
            GviResultStoreSerializer resultSerializer = new GviResultStoreSerializer(null, json);

            // addResult reports whether the entry was stored; the detail and debug log appear only
            // in that case.
            if (resultCache.addResult(requestContext, resultKey, resultSerializer)) {
                requestContext.onDetailAdded("R/MDX (cache)", "Result stored into cache");
                if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
                    OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] R/MDX result stored into cache");
                }
            }
        }

        return json;
    }

    @Nullable
    private byte[] executeQueryForR$fromCache(OlapResultCacheInfo<GviRDataSourceResultStoreReferenceKey> resultCacheInfo, GviExecuteDataSourceQueryParams params) {
        // A null cache means no caching for this request; returning null makes the caller compute
        // the result fresh and skip the lookup.
        OlapResultCache resultCache = requestContext.getOrCreateResultCacheForRDataSources(IOlapProtocol.GVI, schema);
        if (resultCache == null) {
            return null;
        }
        resultCacheInfo.setResultCache(resultCache);

        // The key is built from all five query parameters. Two requests that match in MDX, script
        // and axis settings share an entry, while any difference makes a separate one.
        GviRDataSourceResultStoreReferenceKey resultKey = new GviRDataSourceResultStoreReferenceKey(params);
        resultCacheInfo.setResultKey(resultKey);

        OlapResultStoreDeSerializer cachedResult = resultCache.getResult(requestContext, resultKey);
        if (cachedResult == null) {
            return null;
        }

        // A read failure is logged and treated as a miss, so the result is recomputed instead of
        // failing the request.
        try {
            byte[] json = cachedResult.read();
            requestContext.onDetailAdded("R/MDX (cache)", "Got result from cache");
            if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
                OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] R/MDX result from cache");
            }
            return json;
        } catch (IOException ex) {
            OlapLoggers.MDX_EVALUATION_RESULT_CACHE.error("[result-cache] could not retrieve the R/MDX result from cache", ex);
            return null;
        }
    }

    @Nullable
    private OlapResSelectStatementDataSet executeQueryForR$mdx(String mdx) {
        // Empty MDX yields null, and the R script then receives no MDX result.
        if (CdStringUtils.isEmpty(mdx)) {
            return null;
        }

        // A random UUID is passed as the hash, so each compilation gets its own identifier, not
        // one derived from the MDX text.
        String mdxHash = UUID.randomUUID().toString();

        OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(requestContext);
        OlapEngineMdxStatementCompilationInfo compilationInfo = mdxHelper.compileMdxStatement(schema.getName(), mdx, mdxHash);

        // Validation

        OlapResStatementDataSet compilationResult = compilationInfo.getResult();
        // A non-null result here replaces an executable statement. A blank result or an
        // unexpected-empty-statement parse error counts as no MDX and returns null; any other
        // result is thrown as a syntax error.
        if (compilationResult != null) {

            if (compilationResult.isBlank()) {
                return null;
            }

            ICdException error = compilationResult.getException();
            if ((error != null) && error.isCausedBy(CdMdxErrorCode.PARSE_UNEXPECTED_EMPTY_STATEMENT)) {
                return null;
            }

            throw new RuntimeException("MDX syntax on error : " + (error != null ? error.getMessage() : "<null>"), error != null ? error.asThrowable() : null);
        }

        OlapStatementInstr statementInstr = compilationInfo.getStatementInstr();
        DorveFenSchemaAccessLockMode schemaAccessLockMode;
        // A missing statement instruction counts as NONE, so it fails the READ-only check below
        // just like any write lock mode.
        if (statementInstr != null) {
            schemaAccessLockMode = statementInstr.getSchemaAccessLockMode();
        } else {
            schemaAccessLockMode = DorveFenSchemaAccessLockMode.NONE;
        }

        if (schemaAccessLockMode != DorveFenSchemaAccessLockMode.READ) {
            throw new RuntimeException("MDX unexpected schema access lock mode [" + schemaAccessLockMode + "]");
        }

        // Evaluation

        OlapResStatementDataSet mdxResult = mdxHelper.executeMdxStatement(compilationInfo, schema);
        // Statement-level errors are checked before cell errors. Either one aborts the request,
        // because a partial result is never passed to R.
        if (mdxResult.isError()) {
            ICdException error = mdxResult.getException();
            throw new RuntimeException("MDX on error : " + (error != null ? error.getMessage() : "<null>"), error != null ? error.asThrowable() : null);
        }

        if (mdxResult.hasCellsOnError()) {
            OlapException error = mdxResult.getCellError();
            throw new RuntimeException("MDX cell(s) on error : " + (error != null ? error.getMessage() : "<null>"), error);
        }

        // Only select results can be handed to the R module, so any other statement kind is
        // rejected by its friendly type name.
        if (!(mdxResult instanceof OlapResSelectStatementDataSet)) {
            throw new RuntimeException("MDX unexpected result type [" + mdxResult.getFriendlyTypeName() + "]");
        }

        return (OlapResSelectStatementDataSet) mdxResult;
    }

    private OlapResScalarEntityTable executeQueryForR$rScript(String rScript, @Nullable OlapResSelectStatementDataSet mdxResult) {
        OlapEngineComponent engine = requestContext.getOlapEngineComponent();
        OlapModuleMethodsRepository repository = engine.getModuleMethodsRepository();

        // Looks for the module
        OlapModuleMethodCallInstrFactory factory = repository.lookupModule("R");
        // An R module that is not registered throws here; executeQuery tunnels it into a
        // DATA_SOURCE_STATEMENT_ERROR response.
        if (factory == null) {
            throw new RuntimeException("R not activated");
        }

        IOlapModuleExecutor executor = factory.createExecutor();

        // The MDX result is flagged as in use by R only while the script runs. The finally block
        // clears the flag even when the script throws.
        if (mdxResult != null) {
            mdxResult.isInR(true);
        }

        try {
            return executor.executeAsMdxStatement(requestContext, rScript, mdxResult);
        } finally {
            if (mdxResult != null) {
                mdxResult.isInR(false);
            }
        }
    }
}
