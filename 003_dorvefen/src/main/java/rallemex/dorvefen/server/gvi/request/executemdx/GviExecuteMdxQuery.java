/*
 * Runs one MDX request from the GVI data source endpoint and turns its outcome into a response in
 * one of three table formats: google, ic3 or tidy. doExecute calls doExecuteEx, which routes on
 * the compilation info already held by the query context. Single statements, and scripts whose
 * only statement is a select or drillthrough, go through doExecuteForMdxStatement; other scripts
 * go through doExecuteForScriptStatement. The statement path first tries the per-schema result
 * cache. On a miss it evaluates the MDX, converts the data set for the requested format and can
 * write the rendered JSON back to the cache. Timing, cache-hit and debugger details gathered in
 * the info field are attached to the response at the end.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.exception.CdError;
import rallemex.common.gvi.GviConstants;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.requesthandler.debugger.DebugMdxQueryExecTree;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetTpp;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptErrorDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptRegularDataSet;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviJsonFileResponse;
import rallemex.dorvefen.server.gvi.request.common.GviJsonResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviQueryKind;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponseInfo;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.errors.GviClassCastException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviSchemaNotFoundException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviUnexpectedMdxAxisCountException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviUnexpectedMdxQueryException;
import rallemex.dorvefen.server.gvi.tidy.serialize.GviTidySerializerUtils;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizTableFactory;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenMdxDrillthroughJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenMdxSelectJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviTidyMdxDrillthroughJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviTidyMdxSelectJsonHelper;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviExecuteMdxQuery extends GviSchemaOlapEngineQuery {

  // fields
  private final boolean script;
  /**
   * A non-null value turns on debug mode, even when it is empty. Its text becomes the query id of
   * the debugger tree kept in the session and is reported as debuggerTreeUID.
   */
  private final @Nullable String debug;

  /**
   * When an initial selection version is given, this holds the MDX plus a trailing line; that
   * combined text is what feeds the cache keys, the error responses and the cancel report.
   */
  private final String mdx;
  private final @Nullable Integer cellCountMax;
  /**
   * Null means no row limit is passed to the tidy renderers; the constructor maps a caller value
   * of -1 to null.
   */
  private final @Nullable Integer tidyMaxRowCount;
  private final @Nullable Integer timeoutS;
  private final GviConstants.TableFormat tableFormat;
  /**
   * Part of every result cache key built in doExecuteFromCache, together with the MDX, limits and
   * timeout.
   */
  private final @Nullable String[] initialSelection;

  /**
   * Collects per-request properties (executedFromCache, executedMS, debuggerTreeUID) while the
   * request runs; doExecute attaches it only if something was recorded.
   */
  private final GviResponseInfo info;


  // constructors
  public GviExecuteMdxQuery(
      DataSourceParameters dsParameters, String uuid, String schema,
      boolean script, @Nullable String debug, String mdx, @Nullable String[] initialSelection, @Nullable String initialSelectionV,
      @Nullable Integer cellCountMax, @Nullable Integer tidyMaxRowCount, @Nullable Integer timeoutS,
      GviConstants.TableFormat tableFormat
  ) {
    super(dsParameters, uuid, schema);
    this.script = script;
    this.debug = debug;
    // Example: mdx "SELECT ..." with initialSelectionV "v2" becomes "SELECT
    // ...\n//initialSelection=v2"; with a null version the MDX is kept unchanged.
    this.mdx = initialSelectionV == null ? mdx : (mdx + "\n//initialSelection=" + initialSelectionV);
    this.initialSelection = initialSelection;
    this.cellCountMax = cellCountMax;
    // Trace: null stays null, -1 becomes null (no limit), 500 stays 500; other negative values are
    // kept as given.
    this.tidyMaxRowCount = tidyMaxRowCount != null ? (tidyMaxRowCount == -1 ? null : tidyMaxRowCount) : null;
    this.timeoutS = timeoutS;
    this.tableFormat = tableFormat;
    this.info = new GviResponseInfo();
  }


  // getters/setters
  @Override
  public boolean isForMdxConsole() {
    return true;
  }

  public boolean isForScript() {
    return script;
  }

  /**
   * Only presence matters, so an empty debug string still enables the debugger path and its
   * session requirement.
   */
  public boolean isForDebug() {
    return debug != null;
  }

  @Override
  public GviQueryKind getKind() {
    return GviQueryKind.MDX;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Execute MDX";
  }

  public String getMdx() {
    return mdx;
  }

  public @Nullable String[] getInitialSelection() {
    return initialSelection;
  }

  @Override
  public String getMdxForCancelReport() {
    // Returns the combined text, so a cancel report shows the initial selection line when one was
    // appended.
    return mdx;
  }

  public @Nullable Integer getTidyMaxRowCount() {
    return tidyMaxRowCount;
  }

  @Override
  public @Nullable Integer getCellCountMax() {
    return cellCountMax;
  }

  @Override
  public @Nullable Integer getTimeoutS() {
    return timeoutS;
  }

  public GviConstants.TableFormat getTableFormat() {
    return tableFormat;
  }


  // methods
  @Override
  protected GviResponse doExecute(GviQueryContext queryContext) throws TypeMismatchException, GviException {
    // If doExecuteEx throws, the info collected so far is not attached to anything.
    GviResponse response = doExecuteEx(queryContext);
    if (!info.isEmpty()) {
      response.attachInfo(info);
    }
    return response;
  }

  private GviResponse doExecuteEx(GviQueryContext queryContext) throws TypeMismatchException, GviException {
    OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();

    // The debugger tree is stored in the server session (see asGviTidyResponse), so a session-less
    // request cannot be debugged; it is rejected before any MDX detail is recorded.
    if (isForDebug() && olapEngineRequestContext.isSessionLess()) {
      return asErrorTable(olapEngineRequestContext, CdError.create(OlapErrorCode.MDX_DEBUG_SESSION_MISMATCH));
    }

    // Recorded before dispatching, so the MDX appears in the request details even when compilation
    // ended in an error.
    olapEngineRequestContext.onMdxDetailAdded("MDX", getSchema(), this.mdx);

    ICompilationInfo ci = queryContext.getMdxCompilationInfo();
    if (ci instanceof OlapEngineMdxStatementCompilationInfo compilationInfo) {
      return doExecuteForMdxStatement(queryContext, compilationInfo);
    }
    if (ci instanceof OlapEngineMdxScriptCompilationInfo compilationInfo) {
      OlapResScriptDataSet result = compilationInfo.getResult();
      OlapScriptInstr instr = compilationInfo.getScriptInstr();

      // A null script result means compilation produced no error data set. A script made of
      // exactly one select or drillthrough is treated as a plain statement; two statements
      // including a select stay on the script path and fail there with MDX_SCRIPT_WITH_SELECT.
      if (result == null && instr != null) {
        List<OlapStatementInstr> statements = instr.getStatements();
        if (statements.size() == 1) {
          OlapStatementInstr statement = statements.getFirst();
          if (statement instanceof OlapTopLevelSelectInstr || statement instanceof OlapDrillthroughInstr) {
            return doExecuteForMdxStatement(queryContext, compilationInfo.toStatementCompilationInfo());
          }
        }
      }

      // Checked after the one-statement conversion above, so a single-select script can still be
      // debugged while a real script cannot.
      if (isForDebug()) {
        return asErrorTable(olapEngineRequestContext, CdError.create(OlapErrorCode.DEBUGGER_SCRIPT_ERROR));
      }
      return doExecuteForScriptStatement(queryContext, compilationInfo);
    }
    // Any other compilation info type, or a null one, is logged and then fails the request as an
    // internal error.
    OlapLoggers.MDX_EVALUATION.error("internal error : unexpected compilation info : " + (ci != null ? ci.getClass().getName() : "null"));
    throw new RuntimeException("internal error : unexpected compilation info");
  }

  protected GviResponse doExecuteForMdxStatement(
      GviQueryContext queryContext,
      OlapEngineMdxStatementCompilationInfo compilationInfo
  ) throws TypeMismatchException, GviException {
    OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
    OlapEngineMdxHelper mdxHelper = compilationInfo.getHelper();
    // A non-null result here is a data set produced at compile time; it is converted with null
    // cache info, so nothing is read from or written to the cache for it.
    OlapResStatementDataSet compilationResult = compilationInfo.getResult();
    if (compilationResult != null) {
      return asGviResponse(queryContext, mdxHelper.getInstrExecListener(), null, olapEngineRequestContext, compilationResult);
    }

    // load result from cache or alloc an evaluation info
    OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo = new OlapResultCacheInfo<>();
    // Besides the lookup, this fills resultCacheInfo with the schema and, when caching is enabled,
    // the cache and key; the miss path below relies on those values.
    GviResponse cachedResponse = doExecuteFromCache(resultCacheInfo, compilationInfo.getStatementInstr(), queryContext);
    if (cachedResponse != null) {
      this.info.setProperty(GviResponseInfo.KEYS.executedFromCache, true);
      return cachedResponse;
    }

    // The schema is always set by doExecuteFromCache before it can return, so null here means an
    // internal inconsistency.
    OlapSchema schema = resultCacheInfo.getSchema();
    if (schema == null) {
      throw new RuntimeException("internal error : missing schema");
    }

    // retrieve the MDX audit path
    String reportPath = extractReportPathForAudit(queryContext);

    // execute MDX
    String cachedMdxHash = resultCacheInfo.getMdxHash();
    // Only evaluation is timed; converting and rendering the response happen after executedMS is
    // recorded.
    long startMS = System.currentTimeMillis();
    OlapResStatementDataSet result =
        mdxHelper.executeMdxStatement(compilationInfo, cachedMdxHash, schema, reportPath);
    // Time spent is formatted by CdTimeUtils and reported only for evaluated results, never for
    // cache hits.
    this.info.setProperty(GviResponseInfo.KEYS.executedMS, CdTimeUtils.formatMillisA(System.currentTimeMillis() - startMS));

    return asGviResponse(queryContext, mdxHelper.getInstrExecListener(), resultCacheInfo, olapEngineRequestContext, result);
  }

  /**
   * Returns null when audit is off or the lookup fails. With a report UUID the path is resolved
   * through the docs repository; without one the stored audit report path is used. On a
   * cache-enabled miss it runs twice per request, once inside doExecuteFromCache and once in
   * doExecuteForMdxStatement.
   */
  private @Nullable String extractReportPathForAudit(GviQueryContext queryContext) {
    if (!queryContext.isMdxAuditActive()) {
      return null;
    }

    String path;
    try {
      String reportUUID = getReportUUID();
      if (CdStringUtils.isNotEmpty(reportUUID)) {
        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);
        path = repository.asPathFromReportRootData(repositoryContext, reportUUID);
      } else {
        path = getAuditReportPath();
      }
    } catch (OlapDocsErrorException | RuntimeException ex) {
      String reportUUID = getReportUUID();
      String auditPath = getAuditReportPath();
      if (CdStringUtils.isNotEmpty(reportUUID)) {
        // The bracketed suffix only enriches the warning; example: UUID "abc" gives " [abc]". The
        // request carries on with a null audit path.
        path = " [" + reportUUID + "]";
      } else if (CdStringUtils.isNotEmpty(auditPath)) {
        path = " [" + auditPath + "]";
      } else {
        path = "";
      }
      OlapLoggers.REQUEST.warn("could not retrieve the report path for audit purpose" + path, ex);
      return null;
    }
    return path;
  }

  /**
   * Returns null when the instruction disables caching, no cache exists for the schema, the
   * request is in debug mode, nothing is cached for the key, or reading the entry fails; each of
   * these makes the caller evaluate the MDX.
   */
  private @Nullable GviResponse doExecuteFromCache(
      OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
      @Nullable OlapStatementInstr statementInstr,
      GviQueryContext queryContext
  ) throws GviException {
    OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
    // A statement compilation info must carry an instruction; a null one is an internal error
    // rather than a miss.
    if (statementInstr == null) {
      throw new RuntimeException("internal error: missing MDX evaluation instruction");
    }

    // The schema is loaded with the lock mode the statement asks for and stored before the cache
    // checks, because the evaluation path needs it even when caching is off.
    DorveFenSchemaAccessLockMode schemaAccessLockMode = statementInstr.getSchemaAccessLockMode();
    OlapSchema schema = getExistingLoadedSchema(olapEngineRequestContext, schemaAccessLockMode);
    resultCacheInfo.setSchema(schema);

    if (!statementInstr.isResultCacheEnabled()) {
      return null;
    }

    // The cache is scoped to the GVI protocol and this schema; a null return just disables caching
    // for the request.
    OlapResultCache resultCache = olapEngineRequestContext.getOrCreateResultCache(IOlapProtocol.GVI, schema);
    if (resultCache == null) {
      return null;
    }

    // Set only once a cache exists, so createResultStoreInformation and cacheJsonResult see a null
    // cache when caching is unavailable.
    resultCacheInfo.setResultCache(resultCache);

    // Reference comparison: only the shared DS_PARAMS_JSON instance selects "json"; this value
    // takes part only in the tidy key.
    String responseFormat = dsParameters == GviTidySerializerUtils.DS_PARAMS_JSON ? "json" : null;

    GviResultStoreReferenceKey resultKey;
    // Each table format builds its own key type from the same request inputs; an unknown format is
    // an internal error.
    switch (this.tableFormat) {
      case google:
        resultKey = new GviGoogleVizResultStoreReferenceKey(mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS);
        break;
      case ic3:
        resultKey = new GviDorveFenResultStoreReferenceKey(mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS);
        break;
      case tidy:
        resultKey = new GviTidyResultStoreReferenceKey(mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS, responseFormat);
        break;
      default:
        throw new RuntimeException("internal error: unsupported GVI response table format (" + tableFormat + ")");
    }

    // Stored before the lookup so that, on a miss, the same key is used to write the freshly
    // rendered result.
    resultCacheInfo.setResultKey(resultKey);

    // retrieve the MDX audit path
    String reportPath = extractReportPathForAudit(queryContext);

    // Debug requests never read the cache, so the MDX is evaluated and the debugger collects its
    // nodes; the tidy JSON branch of asGviTidyResponse also withholds the cache info from writing
    // in debug mode.
    OlapResultStoreDeSerializer cachedResult_ = !isForDebug()
        ? resultCache.getResult(olapEngineRequestContext, resultKey, reportPath)
        : null;
    if (cachedResult_ == null) {
      return null;
    }

    // Describes the current request (locale, role, schema identity, refresh time, permissions, MDX
    // hash, request id); it is compared with the cached entry's information and sent with the
    // response.
    OlapResultStoreInformation currentResultInfo = createResultStoreInformation(olapEngineRequestContext, resultCacheInfo);
    OlapResultStoreInformation cachedResultInfo = cachedResult_.getInfo();
    // Older entries may have no stored information, in which case "n/a" is shown as the cached
    // request id.
    String cachedRequestId = (cachedResultInfo != null) ? String.valueOf(cachedResultInfo.requestId) : "n/a";
    olapEngineRequestContext.onDetailAdded("MDX (cache)", "Got result from cache [cached-request-id:" + cachedRequestId + "]");

    if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isInfoEnabled()) {
      OlapLoggers.MDX_EVALUATION_RESULT_CACHE.info("[result-cache] MDX " + olapEngineRequestContext.getRequestId().getId() + " result from cache [cached-request-id:" + cachedRequestId + "]");
    }

    if (cachedResultInfo != null && OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
      String prefix = "[result-cache] MDX " + olapEngineRequestContext.getRequestId().getId() + " ";
      cachedResultInfo.log(OlapLoggers.MDX_EVALUATION_RESULT_CACHE, prefix, currentResultInfo);
    }

    // Unlike the debug log just above, this call runs at any log level whenever the cached entry
    // has information.
    if (cachedResultInfo != null) {
      String prefix = "[result-cache] MDX " + olapEngineRequestContext.getRequestId().getId() + " ";
      cachedResultInfo.assertConsistency(OlapLoggers.MDX_EVALUATION_RESULT_CACHE, prefix, currentResultInfo);
    }

    try {
      // Tidy JSON responses are rebuilt from the stored entry by the serializer utilities; other
      // formats return the stored bytes unchanged, wrapped with the current request's information.
      if (this.tableFormat == GviConstants.TableFormat.tidy && "json".equals(responseFormat)) {
        return GviTidySerializerUtils.asMdxResponseFromCache(olapEngineRequestContext, this, currentResultInfo, cachedResult_);
      } else {
        byte[] cachedResult = cachedResult_.read();
        return new GviJsonResponse(dsParameters, cachedResult, currentResultInfo);
      }
    } catch (IOException ex) {
      OlapLoggers.MDX_EVALUATION_RESULT_CACHE.error("[result-cache] MDX " + olapEngineRequestContext.getRequestId().getId() + " could not retrieve the result from cache", ex);
    }
    return null;
  }

  /**
   * Error, blank and command results return before any result information is built, so they are
   * never cached. Other results are logged with the store information (null without a cache and
   * key) and rendered according to tableFormat.
   */
  private GviResponse asGviResponse(
      GviQueryContext queryContext,
      @Nullable OlapInstrExecListener listener,
      @Nullable OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
      OlapEngineRequestContext olapEngineRequestContext, OlapResStatementDataSet result
  ) throws GviUnexpectedMdxAxisCountException, GviUnexpectedMdxQueryException, GviClassCastException, TypeMismatchException {
    // isError implies the data set is an OlapResErrorMdxStatementDataSet, which the overload below
    // casts to.
    if (result.isError()) {
      return asErrorTable(olapEngineRequestContext, result);
    }

    // Blank and command results both produce a data table response without a table.
    if (result.isBlank()) {
      return new GviDataTableResponse(olapEngineRequestContext, dsParameters, null);
    }

    if (result.isCommand()) {
      return new GviDataTableResponse(olapEngineRequestContext, dsParameters, null);
    }

    OlapResultStoreInformation resultInfo = createResultStoreInformation(olapEngineRequestContext, resultCacheInfo);
    if (resultInfo != null) {
      String prefix = "MDX " + olapEngineRequestContext.getRequestId().getId() + " ";
      resultInfo.log(OlapLoggers.MDX_EVALUATION, prefix, result);
    }

    switch (this.tableFormat) {
      case google:
        return asGviGoogleVizResponse(olapEngineRequestContext, resultCacheInfo, resultInfo, result);
      case ic3:
        return asGviDorveFenResponse(olapEngineRequestContext, resultCacheInfo, resultInfo, result);
      case tidy:
        return asGviTidyResponse(queryContext, listener, olapEngineRequestContext, resultCacheInfo, resultInfo, result);
      default:
        throw new RuntimeException("internal error: unsupported GVI response table format (" + tableFormat + ")");
    }
  }

  private GviResponse asErrorTable(OlapEngineRequestContext olapEngineRequestContext, OlapResStatementDataSet result) {
    // The cast relies on the caller having checked isError first.
    OlapResErrorMdxStatementDataSet errorResult = (OlapResErrorMdxStatementDataSet) result;
    CdError error = errorResult.getException().getError();
    return asErrorTable(olapEngineRequestContext, error);
  }

  private GviMdxErrorResponse asErrorTable(OlapEngineRequestContext olapEngineRequestContext, CdError error) {
    UxMdxRange range;
    // A source range is computed only for reporting contexts, from offset 0 and the error's
    // location; other contexts get no range.
    if (olapEngineRequestContext.isReportingMF()) {
      range = UxUtils.setupMdxRange(0, error.getLocation());
    } else {
      range = null;
    }
    // The response echoes the stored MDX, including any appended initial selection line.
    return new GviMdxErrorResponse(dsParameters, error.getCode(), error.getParams(), mdx, range);
  }

  /**
   * Callers invoke this only after isCacheWriteEnabled, with a cache and key already set by
   * doExecuteFromCache. The detail and debug log are emitted only when the cache actually accepts
   * the entry.
   */
  private void cacheJsonResult(
      OlapEngineRequestContext engineRequestContext, OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
      @Nullable OlapResultStoreInformation info, byte[] json
  ) {
    GviResultStoreReferenceKey resultKey = resultCacheInfo.getResultKey();
    GviResultStoreSerializer resultSerializer = new GviResultStoreSerializer(info, json);
    OlapResultCache resultCache = resultCacheInfo.getResultCache();

    if (resultCache.addResult(engineRequestContext, resultKey, resultSerializer)) {
      engineRequestContext.onDetailAdded("MDX (cache)", "Result stored into cache");
      if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX " + engineRequestContext.getRequestId().getId() + " result stored into cache");
      }
    }
  }

  /**
   * Returns null without a cache info, cache or key; this is the case for compile-time results and
   * when caching is unavailable. Otherwise it combines the cache key's locale, role and schema
   * fields with the result key hash and this request's id.
   */
  private @Nullable OlapResultStoreInformation createResultStoreInformation(
      OlapEngineRequestContext context, @Nullable OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo) {
    if ((resultCacheInfo == null) || (resultCacheInfo.getResultCache() == null) || (resultCacheInfo.getResultKey() == null)) {
      return null;
    }

    OlapResultCache cache = resultCacheInfo.getResultCache();
    OlapResultCacheKey cacheKey = cache.getCacheKey();
    String locale = cacheKey.getLocale().toString();
    String roleName = cacheKey.getRoleName();
    String schemaName = cacheKey.getSchemaName();
    String schemaId = cacheKey.getSchemaId();
    Date schemaRefreshTime = cacheKey.getSchemaRefreshTime();
    String schemaPermsId = cacheKey.getSchemaPermission().getUuid();

    GviResultStoreReferenceKey resultKey = resultCacheInfo.getResultKey();
    String mdxHash = resultKey.getHash();
    long requestId = context.getRequestId().getId();

    return new OlapResultStoreInformation(locale, roleName,
        schemaName, schemaId, schemaRefreshTime, schemaPermsId,
        mdxHash, requestId);
  }

  /**
   * Builds a Google DataTable for select and drillthrough results. When the cache accepts writes,
   * the table is rendered to JSON once and those bytes are both cached and returned; otherwise the
   * table itself is returned for later rendering. Any other result type yields
   * MDX_TYPE_UNEXPECTED.
   */
  private GviResponse asGviGoogleVizResponse(
      OlapEngineRequestContext engineRequestContext,
      @Nullable OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
      @Nullable OlapResultStoreInformation resultInfo, OlapResStatementDataSet result
  ) throws GviUnexpectedMdxAxisCountException, GviUnexpectedMdxQueryException, GviClassCastException, TypeMismatchException {
    OlapBabylonService babylon = engineRequestContext.getBabylonService();
    OlapRequestNamesContext nameContext = engineRequestContext.getNameContext();

    GviGoogleVizTableFactory converter = new GviGoogleVizTableFactory(babylon, nameContext);
    DataTable dataTable = null;
    if (result instanceof OlapResSelectStatementDataSet) {
      dataTable = converter.asDataTable(resultInfo, (OlapResSelectStatementDataSet) result);
    } else if (result instanceof OlapResDrillthroughStatementDataSet) {
      dataTable = converter.asDataTable(engineRequestContext, (OlapResDrillthroughStatementDataSet) result);
    }

    if (dataTable != null) {
      if (resultCacheInfo != null && resultCacheInfo.isCacheWriteEnabled()) {
        byte[] json = GviGoogleVizJsonHelper.renderJsonResponse(engineRequestContext, dsParameters, dataTable);
        cacheJsonResult(engineRequestContext, resultCacheInfo, resultInfo, json);
        return new GviJsonResponse(dsParameters, json);
      } else {
        return new GviDataTableResponse(engineRequestContext, dsParameters, dataTable);
      }
    } else {
      return asError(dsParameters, new GviError(GviErrorCode.MDX_TYPE_UNEXPECTED));
    }
  }

  /**
   * Unlike the google path, ic3 always renders JSON here, whether or not it is then written to the
   * cache.
   */
  private GviResponse asGviDorveFenResponse(
      OlapEngineRequestContext engineRequestContext,
      @Nullable OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
      @Nullable OlapResultStoreInformation resultInfo, OlapResStatementDataSet result
  ) {
    byte[] json = null;
    if (result instanceof OlapResSelectStatementDataSet) {
      json = GviDorveFenMdxSelectJsonHelper.renderJsonResponse(engineRequestContext, dsParameters, resultInfo, (OlapResSelectStatementDataSet) result);
    } else if (result instanceof OlapResDrillthroughStatementDataSet) {
      json = GviDorveFenMdxDrillthroughJsonHelper.renderJsonResponse(engineRequestContext, dsParameters, resultInfo, (OlapResDrillthroughStatementDataSet) result);
    }

    if (json != null) {
      if (resultCacheInfo != null && resultCacheInfo.isCacheWriteEnabled()) {
        cacheJsonResult(engineRequestContext, resultCacheInfo, resultInfo, json);
      }
      return new GviJsonResponse(dsParameters, json);
    } else {
      return asError(dsParameters, new GviError(GviErrorCode.MDX_TYPE_UNEXPECTED));
    }
  }

  private GviResponse asGviTidyResponse(
      GviQueryContext queryContext, @Nullable OlapInstrExecListener listener,
      OlapEngineRequestContext engineRequestContext,
      @Nullable OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
      @Nullable OlapResultStoreInformation resultInfo, OlapResStatementDataSet result
  ) {
    // Same identity check on DS_PARAMS_JSON as in doExecuteFromCache; in that branch serializing
    // and caching are delegated entirely to the serializer utilities.
    if (dsParameters == GviTidySerializerUtils.DS_PARAMS_JSON) {
      try {
        // keep the debugger tree in the session and expose its UID
        if (isForDebug() && listener instanceof OlapMdxDebugNodeCollector debugger) {
          String schemaName = result.getSchemaName();
          DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
          DorveFenServerSessionContext sessionContext = serverRequestContext.getSessionContext();
          String queryId = this.debug;
          // Offset 0 because this path only handles a single statement, never a statement inside a
          // larger script.
          int scriptOffset = 0;
          sessionContext.setMdxDebuggerTree(schemaName, new DebugMdxQueryExecTree(queryId, scriptOffset, debugger.getRoot()));
          this.info.setProperty(GviResponseInfo.KEYS.debuggerTreeUID, queryId);
        }
        return GviTidySerializerUtils.asMdxResponseAndCache(engineRequestContext, this, !isForDebug() ? resultCacheInfo : null, resultInfo, result);
      } catch (IOException ex) {
        OlapLoggers.MDX_EVALUATION.error("[response] MDX " + engineRequestContext.getRequestId().getId() + " could not serialize the response", ex);
        return asError(dsParameters, new GviError(GviErrorCode.RESPONSE_SERIALIZATION_ERROR, ex.getMessage()));
      }
    }

    // The order of checks decides which renderer handles a result matching several types; only the
    // plain select and drillthrough renderers receive tidyMaxRowCount.
    byte[] json = null;
    if (result instanceof OlapResSelectStatementDataSetT) {
      OlapResSelectStatementDataSetT resultT = (OlapResSelectStatementDataSetT) result;
      json = GviTidyMdxSelectJsonHelper.renderJsonResponse(engineRequestContext, dsParameters, resultInfo, resultT);
    } else if (result instanceof OlapResSelectStatementDataSetTpp) {
      OlapResSelectStatementDataSetTpp resultTpp = (OlapResSelectStatementDataSetTpp) result;
      json = GviTidyMdxSelectJsonHelper.renderJsonResponse(engineRequestContext, dsParameters, resultInfo, resultTpp);
    } else if (result instanceof OlapResSelectStatementDataSet) {
      OlapResSelectStatementDataSet resultDS = (OlapResSelectStatementDataSet) result;
      json = GviTidyMdxSelectJsonHelper.renderJsonResponse(engineRequestContext, dsParameters, resultInfo, resultDS, tidyMaxRowCount);
    } else if (result instanceof OlapResDrillthroughStatementDataSet) {
      OlapResDrillthroughStatementDataSet resultDT = (OlapResDrillthroughStatementDataSet) result;
      json = GviTidyMdxDrillthroughJsonHelper.renderAsJson(engineRequestContext, dsParameters, resultInfo, resultDT, tidyMaxRowCount);
    }

    if (json != null) {
      if (resultCacheInfo != null && resultCacheInfo.isCacheWriteEnabled()) {
        cacheJsonResult(engineRequestContext, resultCacheInfo, resultInfo, json);
      }
      return new GviJsonResponse(dsParameters, json);
    } else {
      return asError(dsParameters, new GviError(GviErrorCode.MDX_TYPE_UNEXPECTED));
    }
  }

  /**
   * A non-null compile result must be an error data set and becomes an error response; any other
   * compile result is an internal error. Scripts are validated, then evaluated against the loaded
   * schema, and their results are never read from or written to the result cache.
   */
  private GviResponse doExecuteForScriptStatement(
      GviQueryContext queryContext,
      OlapEngineMdxScriptCompilationInfo compilationInfo
  ) throws GviSchemaNotFoundException {
    final OlapEngineRequestContext context = queryContext.getOlapEngineRequestContext();

    OlapResScriptDataSet compilationResult = compilationInfo.getResult();
    if (compilationResult != null) {
      CdError error;
      if (compilationResult instanceof OlapResScriptErrorDataSet) {
        OlapResScriptErrorDataSet dataSetError = (OlapResScriptErrorDataSet) compilationResult;
        error = dataSetError.getError().getError();
        return asErrorTable(context, error);
      } else {
        OlapLoggers.MDX_EVALUATION.error("internal error: unexpected MDX script compilation : " + compilationResult.getClass().getName());
        throw new RuntimeException("internal error: unexpected MDX script compilation");
      }
    }

    OlapScriptInstr scriptInstr = compilationInfo.getScriptInstr();
    if (scriptInstr == null) {
      throw new RuntimeException("internal error: missing MDX script evaluation instruction");
    }

    OlapResScriptDataSet result;
    List<OlapStatementInstr> statements = scriptInstr.getStatements();
    if (statements.isEmpty()) {
      // An empty script returns an empty regular data set without loading the schema or evaluating
      // anything.
      result = new OlapResScriptRegularDataSet(compilationInfo.getName(), compilationInfo.getSchema());
    } else {
      // selects and drillthroughs are not allowed in a script
      for (OlapStatementInstr statement : statements) {
        if (statement instanceof OlapTopLevelSelectInstr || statement instanceof OlapDrillthroughInstr) {
          // The error carries the offending statement's location, so asErrorTable can compute its
          // range for reporting contexts.
          CdError error = CdError.create(OlapErrorCode.MDX_SCRIPT_WITH_SELECT);
          error.setLocation(statement.getLocationRange());
          return asErrorTable(context, error);
        }
      }

      // The schema is loaded with the script's lock mode only after validation, so a rejected
      // script never loads it.
      DorveFenSchemaAccessLockMode schemaAccessLockMode = scriptInstr.getSchemaAccessLockMode();
      OlapSchema schema = getExistingLoadedSchema(context, schemaAccessLockMode);

      // execute MDX script
      OlapEngineMdxScriptExecutionInfo executionInfo = compilationInfo.asExecutionInfo();
      OlapEngineMdxHelper mdxHelper = compilationInfo.getHelper();
      result = mdxHelper.executeMdxScriptUX(executionInfo, schema);
    }

    // An evaluation error is reported like a compile error, through asErrorTable.
    if (result instanceof OlapResScriptErrorDataSet) {
      CdError error;
      OlapResScriptErrorDataSet resultE = (OlapResScriptErrorDataSet) result;
      error = resultE.getError().getError();
      return asErrorTable(context, error);
    }

    // A regular result is serialized as JSON with the statement results and returned as a file
    // response; a serialization failure becomes RESPONSE_SERIALIZATION_ERROR.
    if (result instanceof OlapResScriptRegularDataSet) {
      try {
        OlapResScriptRegularDataSet resultDS = (OlapResScriptRegularDataSet) result;
        List<OlapResStatementDataSet> results = resultDS.getStatementResults();
        IOlapSerializedTidyResource jsonT = new GviScriptInfos(results).serializeAsJson(context);
        return new GviJsonFileResponse(dsParameters, jsonT);
      } catch (IOException ex) {
        OlapLoggers.MDX_EVALUATION.error("[response] MDX " + context.getRequestId().getId() + " could not serialize the response", ex);
        return asError(dsParameters, new GviError(GviErrorCode.RESPONSE_SERIALIZATION_ERROR, ex.getMessage()));
      }
    }

    // Any other script result type is logged and fails the request as an internal error.
    OlapLoggers.MDX_EVALUATION.error("internal error: unexpected MDX script evaluation : " + result.getClass().getName());
    throw new RuntimeException("internal error: unexpected MDX script evaluation");
  }
}
