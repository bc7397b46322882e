package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.select.IExecuteStatementInstr;
import rallemex.dorvefen.olap.eval.select.OlapWriteBackStatementInstr;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.execute.XmlaStatementCommandQuery;
import rallemex.xmla.model.proxy.XmlaInvocationTargetProxyException;
import rallemex.xmla.model.proxy.XmlaProxyException;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaResultStoreReferenceKey;
import rallemex.xmla.server.dorvefen.server.engine.XmlaResultStoreSerializer;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaFault;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaOlapEngineQueryHandler;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles XMLA EXECUTE MDX command requests. This class supports MDX queries
 * and can operate with both tabular and multidimensional formats.
 * It also handles MDX result caching.
 * Extends {@link XmlaOlapEngineQueryHandler} to provide specific MDX processing implementations.
 */
public class XmlaMdxStatementCommandQueryHandler extends XmlaOlapEngineQueryHandler<XmlaStatementCommandQuery> {
  /**
   * A write-back statement (UPDATE CUBE, transactions) needs the write-back feature licensed.
   */
  @Override
  protected void assertRequestAuthorized(XmlaQueryContext context, OlapRoleApplicationPermissions permissions, XmlaStatementCommandQuery request) {
    ICompilationInfo compilation = context.getMdxCompilationInfo();
    if (compilation.getInstr() instanceof OlapWriteBackStatementInstr && !context.isWriteBackLicensed()) {
      throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.WRITE_BACK_NOT_AVAILABLE);
    }
  }

  /**
   * Executes the Multidimensional Expressions (MDX) statement against the OLAP engine using the specified
   * XMLA query context and request context. This method processes the MDX query, handles parameters,
   * checks the result cache, and returns the appropriate response format (tabular or multidimensional).
   *
   * @param context        The XMLA query context containing procedural information about the request,
   *                       such as instructions, caller details, and the schema.
   * @param request        The specific MDX statement request containing the query details and parameters.
   * @param requestContext The OLAP engine request context, providing access to the caching services and configurations.
   * @return An XmlaResponse representing the result of executing the MDX statement. This could either be a
   *         response derived from the cached results or a fresh execution based on provided parameters.
   */
  @Override
  protected XmlaResponse executeOlapEngineRequest(XmlaQueryContext context, XmlaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    // Log request information for debugging purposes
    logXmlaRequestInformation(request);

    // Extract properties and determine if it's a drillthrough query
    List<XmlaProperty> properties = request.getProperties();
    // The default stays false when no compilation info exists, so a request without compiled MDX
    // is never treated as a drillthrough and keeps whatever format it asked for.
    boolean forDrillthrough = false;
    ICompilationInfo compilation = context.getMdxCompilationInfo();
    if (compilation != null) {
      IExecuteStatementInstr instr = compilation.getInstr();
      forDrillthrough = instr instanceof OlapDrillthroughInstr;
    }

    //  We can only generate a tabular result for a drillthrough.
    XmlaFormat resultFormat = request.getActualFormat(forDrillthrough ? XmlaFormat.Tabular : null);

    String statement = request.getStatement();

    // Add MDX details to request context
    requestContext.onMdxDetailAdded("MDX", request.getSchema(), statement);

    // This one holder is shared by the cache lookup and the later processing step. The result
    // cache and key set during the lookup are what allow the fresh result to be written back
    // afterwards.
    OlapResultCacheInfo<XmlaResultStoreReferenceKey> resultCacheInfo = new OlapResultCacheInfo<>();

    // Attempt to get result from cache
    XmlaResponse cachedResponse = executeOlapEngineRequestFromCache(resultCacheInfo, context, requestContext, request,
      properties, resultFormat, statement);
    // A non-null value is either a cached result or a fault for a missing catalog, and both end
    // the request here.
    if (cachedResponse != null) {
      return cachedResponse;
    }

    // No cache hit, perform actual MDX processing
    return performMdxProcessing(resultCacheInfo, context, requestContext, request, properties, resultFormat, statement);
  }

  private void logXmlaRequestInformation(@NotNull XmlaStatementCommandQuery request) {
    if (!LOGGER.isDebugEnabled()) return;

    LOGGER.debug("XMLA : executing Execute");
    for (XmlaProperty property : request.getProperties()) {
      LOGGER.debug("   P : " + property);
    }
    LOGGER.debug(" MDX : " + request.getStatement());
  }

  private @Nullable XmlaResponse executeOlapEngineRequestFromCache(@NotNull OlapResultCacheInfo<XmlaResultStoreReferenceKey> resultCacheInfo,
    @NotNull XmlaQueryContext context, @NotNull OlapEngineRequestContext requestContext, @NotNull XmlaStatementCommandQuery request,
    @NotNull List<XmlaProperty> properties, @NotNull XmlaFormat resultFormat, @NotNull String statement) {
    // Check if we already have a result
    ICompilationInfo compilationInfo = context.getMdxCompilationInfo();
    // When compilation already holds a result, the cache is skipped and the holder stays empty.
    // The later processing step then has no cache or key to write to.
    if (compilationInfo.hasResult()) return null;

    // No result, check the cache next if we have an instruction
    IExecuteStatementInstr statementInstr = compilationInfo.getInstr();
    // From this point an instruction is required. A compilation that has no result and no
    // instruction is treated as an internal error, not as a cache miss.
    if (statementInstr == null) {
      throw new RuntimeException("internal error: missing MDX evaluation instruction");
    }

    // Check if caching is enabled by the instruction
    if (!statementInstr.isResultCacheEnabled()) return null;

    String schemaName = request.getSchema();
    // The schema name is part of how the cache is located, so a request without one cannot use the
    // cache.
    if (schemaName == null) {
      throw new RuntimeException("internal error : missing schema");
    }

    // Retrieve the schema
    OlapSchema schema = context.getSchema(statementInstr.getSchemaAccessLockMode(), properties, schemaName);
    // A schema that cannot be resolved produces a fault response, not an exception, and no query
    // is run.
    if (schema == null) {
      return new XmlaFault(request.getSessionId(), requestContext.getBabylonService(), "missing catalog [" + schemaName + "]");
    }

    // Try to have a cache
    OlapResultCache resultCache = requestContext.getOrCreateResultCache(IOlapProtocol.XMLA, schema);
    // A null cache means caching is not available for this schema. The holder keeps no cache, so
    // nothing is written back later.
    if (resultCache == null) return null;

    resultCacheInfo.setResultCache(resultCache);

    // Create the cache key for the request
    XmlaResultStoreReferenceKey resultKey = new XmlaResultStoreReferenceKey(resultFormat, context.getBehaviorsForResultStoreKey(),
      properties, statement);
    resultCacheInfo.setResultKey(resultKey);

    // Attempt to retrieve the result from the cache.
    OlapResultStoreDeSerializer cachedResult = resultCache.getResult(requestContext, resultKey);
    // On a miss the cache and key stay set in the holder, so the freshly computed result can be
    // stored under this same key.
    if (cachedResult == null) return null;

    requestContext.onDetailAdded("MDX (cache)", "Got result from cache");

    if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
      OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX result from cache");
    }

    // A result was found: return it from the cache in the requested format.
    if (resultFormat == XmlaFormat.Tabular) {
      return new XmlaExecuteFromCacheRowSetResponse(request.getSessionId(), request, cachedResult);
    }

    return new XmlaExecuteFromCacheMDDataSetResponse(request.getSessionId(), request, cachedResult);
  }

  /**
   * Runs the query in the chosen format, then offers the response to the cache when the earlier
   * lookup prepared a key.
   */
  private @NotNull XmlaResponse performMdxProcessing(@NotNull OlapResultCacheInfo<XmlaResultStoreReferenceKey> resultCacheInfo,
    @NotNull XmlaQueryContext context, @NotNull OlapEngineRequestContext requestContext, @NotNull XmlaStatementCommandQuery request,
    @NotNull List<XmlaProperty> properties, @NotNull XmlaFormat resultFormat, @NotNull String statement) {
    // We handle the format of the result.
    XmlaResponse response;
    if (resultFormat == XmlaFormat.Tabular) {
      response = performTabularMdxProcessing(context, request, properties, statement);
    } else if (resultFormat == XmlaFormat.Multidimensional) {
      response = performMultiDimensionalMdxProcessing(context, request, properties, statement);
    } else {
      // Only Tabular and Multidimensional are handled. Any other format fails before a query is
      // run or anything is cached.
      throw new RuntimeException("internal error : unexpected XMLA response result format [" + resultFormat + "]");
    }

    // We now check if we can put the result of the query into the cache.
    if (resultCacheInfo.isCacheWriteEnabled()) {
      XmlaResultStoreReferenceKey resultKey = resultCacheInfo.getResultKey();

      XmlaResultStoreSerializer resultSerializer = new XmlaResultStoreSerializer(context.getXmlaCaller(), response);
      OlapResultCache resultCache = resultCacheInfo.getResultCache();
      // A false return means the cache declined the entry. The response is still returned, only
      // the detail and log are skipped.
      if (resultCache.addResult(requestContext, resultKey, resultSerializer)) {
        requestContext.onDetailAdded("MDX (cache)", "Result stored into cache");

        if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
          OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX result stored into cache");
        }
      }
    }

    return response;
  }

  /**
   * A blank dataset gets the empty execute response instead of an empty MD dataset.
   */
  private @NotNull XmlaResponse performMultiDimensionalMdxProcessing(@NotNull XmlaQueryContext context,
    @NotNull XmlaStatementCommandQuery request, @NotNull List<XmlaProperty> properties, @NotNull String statement) {
    try {
      XmlaServerProxy xmlaServerEngine = context.getXmlaEngine();
      IXmlaMDDataSet result = xmlaServerEngine.executeMDXStatement(context, statement, properties);
      if (result.isBlank()) {
        return new XmlaEmptyExecuteResponse(request.getSessionId(), request);
      }
      return new XmlaExecuteMDDataSetResponse(request.getSessionId(), request, result);
    } catch (XmlaProxyException ex) {
      //  Wrap into a engine exception
      throw new XmlaInvocationTargetProxyException(ex);
    }
  }

  /**
   * Same flow as the multidimensional path, but the result comes back as a row set.
   */
  private @NotNull XmlaResponse performTabularMdxProcessing(@NotNull XmlaQueryContext context,
    @NotNull XmlaStatementCommandQuery request, @NotNull List<XmlaProperty> properties, @NotNull String statement) {
    try {
      //  Execute the query and handle the result.
      XmlaServerProxy xmlaServerEngine = context.getXmlaEngine();
      IXmlaRowSet result = xmlaServerEngine.executeMDXStatementAsRowSet(context, statement, properties);
      if (result.isBlank()) {
        return new XmlaEmptyExecuteResponse(request.getSessionId(), request);
      }

      return new XmlaExecuteRowSetResponse(request.getSessionId(), request, result);
    }
    catch (XmlaProxyException ex) {
      //  Wrap into a engine exception
      throw new XmlaInvocationTargetProxyException(ex);
    }
  }

  /**
   * Prepare runs the full execution path, including the cache lookup and the cache write.
   */
  @Override
  protected XmlaResponse executeOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Nothing particular to do for MDX prepare
    return executeOlapEngineRequest(context, request, requestContext);
  }
}
