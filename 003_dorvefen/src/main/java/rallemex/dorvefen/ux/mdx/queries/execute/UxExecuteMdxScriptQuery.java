/*
 * Runs an MDX script for the UX console and turns its outcome into a reply holding an error, a
 * list of short statement summaries, or full per-statement results. executeQuery reads the
 * compilation state already stored in the query context. A result that is already present goes
 * straight to asReply. Otherwise the script's statements run against the schema returned by
 * getAuthorizedSchema, after an optional check by an execution listener. asReply chooses the reply
 * shape. asResult renders each statement's data set as tidy output, Google Visualization JSON or a
 * materialized table. The scriptOffset given at construction is passed to every error-range
 * computation.
 */
package rallemex.dorvefen.ux.mdx.queries.execute;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.exception.CdError;
import rallemex.common.exception.ICdException;
import rallemex.common.gvi.GviConstants;
import rallemex.common.javacompiler.CompilationException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.gwt.server.requesthandler.debugger.DebugMdxQueryExecTree;
import rallemex.dorvefen.gwt.server.requesthandler.qeditor.GwtMdxQueryQueryHandler;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptErrorDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.exception.OlapJavaNativeCompilationEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizTableFactory;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenMdxDrillthroughJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenMdxSelectJsonHelper;
import rallemex.dorvefen.tidytable.MdxTidyTableHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxExecuteScriptI;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryKind;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxJavaNativeError;
import rallemex.dorvefen.ux.common.validation.UxJavaNativeErrors;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.mdx.queries.execute.result.UxExecuteMdxError;
import rallemex.dorvefen.ux.mdx.queries.execute.result.UxExecuteMdxResult;
import rallemex.dorvefen.ux.mdx.queries.execute.result.UxExecuteMdxResultInfo;
import rallemex.dorvefen.ux.mdx.queries.execute.result.UxExecuteMdxScriptResult;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * MDX script query.
 */
public class UxExecuteMdxScriptQuery extends UxMdxConsoleQuery implements UxExecuteScriptI {

    /**
     * Selects tidy or Google Visualization rendering for select statements, and also sets the
     * tidy-evaluation flag on the engine request.
     */
    private final GviConstants.TableFormat tableFormat;
    private final String                   schemaName;

    /**
     * Returned through the script interface only; none of the execution paths read it.
     */
    private final String scriptName;
    /**
     * Set by the meta class to a fresh random UUID for each parsed request, so it identifies the
     * request rather than the script text.
     */
    private final String mdxHash;
    /**
     * Passed to every error-range computation in asError, together with the error's location.
     */
    private final int    scriptOffset;
    /**
     * Never null: the constructor replaces a missing script with an empty string.
     */
    private final String script;

    /**
     * Null means no explicit limit is passed to the engine request properties.
     */
    @Nullable
    private final Integer cellCountMax;
    /**
     * Null means no explicit timeout is passed to the engine request properties.
     */
    @Nullable
    private final Integer timeoutS;

    /**
     * When set, the query needs a session because asReply stores the debugger tree in the session
     * context.
     */
    private final boolean debug;

    protected UxExecuteMdxScriptQuery(UxQueryMeta meta,
                                      OlapRequestId requestId,
                                      GviConstants.TableFormat tableFormat,
                                      String schemaName,
                                      String scriptName,
                                      String mdxHash,
                                      int scriptOffset,
                                      @Nullable String script,
                                      @Nullable Integer cellCountMax,
                                      @Nullable Integer timeoutS,
                                      boolean debug) {

        super(meta, requestId);
        {
            this.tableFormat = tableFormat;
            this.schemaName = schemaName;

            this.scriptName = scriptName;
            this.mdxHash = mdxHash;
            this.scriptOffset = scriptOffset;
            // Normalised here so that getScript, the cancel report and the MDX detail registration
            // never receive null.
            this.script = script != null ? script : "";

            this.cellCountMax = cellCountMax;
            this.timeoutS = timeoutS;
            this.debug = debug;
        }
    }

    @Override
    public boolean isMonitored() {
        return true;
    }

    @Override
    public UxQueryKind getKind() {
        return UxQueryKind.MDX;
    }

    @Override
    public void setupMdxRequestProperties(OlapEngineRequestContext requestContext) {
        CdVersion version = getVersion();
        // A missing version counts as older, so both the new-defaults flag and the extended
        // intrinsic cell properties are dropped. A version at or above V_8_0_0 enables both.
        boolean newDefaults = version != null && version.isGreaterOrEqual(CdVersion.V_8_0_0);
        // Only the tidy table format asks the engine for tidy evaluation; every other format
        // passes false.
        boolean forTidyEvaluation = this.tableFormat == GviConstants.TableFormat.tidy;

        requestContext.setupMdxRequestProperties(newDefaults,
                                                 newDefaults ? OlapIntrinsicCellProperties.DEFAULT_EX : null,
                                                 forTidyEvaluation,
                                                 null,
                                                 cellCountMax,
                                                 timeoutS,
                                                 null);
    }

    @Override
    public String getSchema() {
        return schemaName;
    }

    @Override
    public String getScriptName() {
        return scriptName;
    }

    @Override
    public String getMdxHash() {
        return mdxHash;
    }

    @Override
    public String getScript() {
        return this.script;
    }

    @Override
    public boolean isForDebug() {
        return debug;
    }

    /**
     * Reports the whole script text, not a single statement, when the request is cancelled.
     */
    @Override
    public String getMdxForCancelReport() {
        return this.script;
    }

    @Override
    public boolean isMonitoredForTimeout() {
        return true;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // A debug run without a session is rejected up front because the debugger tree written in
        // asReply has no session to live in.
        if (debug && queryContext.isSessionLess()) {
            throw new OlapEvaluationException((OlapErrorLocation) null,
                                              OlapErrorCode.MDX_DEBUG_SESSION_MISMATCH);
        }

        // Converted to text once and reused in every reply built below.
        String requestId = "" + getRequestId().getId();
        OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();

        // REST callers may be turned away by a server property. The error names this query and the
        // tidy variant as its two arguments.
        if (queryContext.isForRestApi()) {
            DorveFenServerProperties props = queryContext.getServerProperties();
            boolean deprecated = props.isRestApiExecuteMdxScriptDeprecated();
            if (deprecated) {
                throw new OlapEvaluationException((OlapErrorLocation) null,
                                                  OlapErrorCode.DEPRECATED,
                                                  UxConsoleConstants.QueryName.ExecuteMdxScript.name(),
                                                  UxConsoleConstants.QueryName.TidyExecuteMdxScript.name());
            }
        }

        // Registered after the rejection checks but before any result is built, so even
        // schema-missing or empty-script replies carry the MDX detail.
        engineRequestContext.onMdxDetailAdded("MDX", schemaName, script);

        OlapEngineMdxScriptCompilationInfo compilationInfo = queryContext.getMdxCompilationInfo();
        OlapResScriptDataSet compilationResult = compilationInfo.getResult();

        // A result already present from compilation is replied as is. No schema lookup or
        // statement execution takes place, though the helper's listener still reaches asReply.
        if (compilationResult != null) {
            OlapEngineMdxHelper mdxHelper = compilationInfo.getHelper();
            OlapInstrExecListener listener = mdxHelper.getInstrExecListener();

            return asReply(queryContext,
                           requestId,
                           scriptOffset,
                           listener,
                           tableFormat,
                           compilationResult);
        }

        OlapScriptInstr scriptInstr = compilationInfo.getScriptInstr();
        // Past this point, with no compilation result, the compilation info must hold an
        // instruction to run. Its absence is treated as an internal error.
        if (scriptInstr == null) {
            throw new RuntimeException("internal error: missing MDX script evaluation instruction");
        }

        List<OlapStatementInstr> statements = scriptInstr.getStatements();
        // An empty script still succeeds, with an empty result list. It returns before the schema
        // lookup, so a missing schema goes unreported here.
        if (statements.isEmpty()) {
            return UxReply.actionSuccess(
                    UxExecuteMdxScriptResult.createFromResults(
                            requestId,
                            asResults(queryContext,
                                      scriptOffset,
                                      tableFormat,
                                      new ArrayList<>())
                    ));
        }

        OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
        // The lock mode comes from the script instruction, so the statements decide how the schema
        // is accessed.
        OlapSchema schema = olapEngine.getAuthorizedSchema(engineRequestContext,
                                                           scriptInstr.getSchemaAccessLockMode(),
                                                           schemaName);
        // A missing or unauthorized schema is reported as a successful action whose payload is an
        // error with the SCHEMA_MISSING code and a translated message. Callers must inspect the
        // payload rather than the reply status.
        if (schema == null) {
            OlapBabylonService babylon = queryContext.getOlapBabylonService();
            String message = babylon.translate("schemaNotFound", this.schemaName);

            return UxReply.actionSuccess(
                    UxExecuteMdxScriptResult.createFromError(
                            requestId,
                            new UxExecuteMdxError(
                                    OlapErrorCode.SCHEMA_MISSING.getValue(),
                                    message
                            )
                    ));
        }

        // Used only for the debug timing log below.
        long startNS = System.nanoTime();
        OlapResScriptDataSet result;
        {
            OlapEngineMdxScriptExecutionInfo executionInfo = compilationInfo.asExecutionInfo();
            OlapEngineMdxHelper mdxHelper = compilationInfo.getHelper();
            OlapInstrExecListener listener = mdxHelper.getInstrExecListener();

            OlapResScriptErrorDataSet errorDS = null;
            // A failed listener assertion is turned into an error data set rather than thrown. It
            // then goes through asReply's error branch, and the script is not executed.
            if (listener != null) {
                try {
                    listener.assertExecution(executionInfo.getScriptInstr());
                } catch (OlapException ex) {
                    errorDS = new OlapResScriptErrorDataSet(executionInfo.getName(),
                                                            schema.getName(),
                                                            ex);
                }
            }

            if (errorDS == null) {
                result = mdxHelper.executeMdxScriptUX(executionInfo,
                                                      schema);
            } else {
                result = errorDS;
            }

            if (OlapLoggers.UX_REQUEST.isDebugEnabled()) {
                OlapLoggers.UX_REQUEST.debug("[UX] MDX : " + CdTimeUtils.formatNanosEx(startNS));
            }

            // The same listener goes to asReply so that a debug collector can store its tree in
            // the session.
            return asReply(queryContext, requestId, scriptOffset, listener, tableFormat, result);
        }
    }

    private void generateNonRegressionExpectedResult(UxQueryContext context, OlapResScriptDataSet executionResult) {

        List<OlapResStatementDataSet> results = executionResult.getStatementResults();
        OlapResSelectStatementDataSet result = (OlapResSelectStatementDataSet) results.get(0);

        String mdx = result.getMdx();
        String schema = result.getSchemaName();

        GviGoogleVizTableFactory converter = new GviGoogleVizTableFactory(OlapBabylonService.ENGLISH,
                                                                          result.getNameContext());
        try {
            DataTable dataTable = converter.asDataTable(null, result);
            String gviJsonResponse = GwtMdxQueryQueryHandler.createGviJsonResponse(context, dataTable);

            int MDX_NB = 0;
            write("/home/user/tmp/MDX/" + schema + "." + MDX_NB + ".mdx.txt", mdx);
            write("/home/user/tmp/MDX/" + schema + "." + MDX_NB + ".mdx-result.json.txt", gviJsonResponse);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void write(String where, String content) {
        try {
            PrintWriter jsonFile = new PrintWriter(new File(where));
            jsonFile.write(content);
            jsonFile.flush();
            jsonFile.close();
        } catch (IOException ex) {
            throw new RuntimeException("Could not write the file [" + where + "]", ex);
        }
    }

    /**
     * Chooses one of three reply shapes, in order: the script-level error, summary infos when
     * there is more than one statement result, or full results. Every shape is wrapped in a
     * successful action reply.
     */
    private static UxReply asReply(UxQueryContext context,
                                   String requestId,
                                   int scriptOffset,
                                   @Nullable OlapInstrExecListener listener,
                                   GviConstants.TableFormat tableFormat,
                                   OlapResScriptDataSet result) {

        if (result.isError()) {
            return UxReply.actionSuccess(
                    UxExecuteMdxScriptResult.createFromError(
                            requestId,
                            asError(context,
                                    scriptOffset,
                                    result.getError())
                    ));
        }

        {
            List<OlapResStatementDataSet> results = result.getStatementResults();
            // Multi-statement scripts get only a type-and-details summary per statement, with no
            // rendered data. The debugger tree is not stored in this case.
            if (results.size() > 1) {
                return UxReply.actionSuccess(
                        UxExecuteMdxScriptResult.createFromInfos(
                                requestId,
                                asResultInfos(context,
                                              result.getStatementResults())
                        ));
            }

            // Reached only with at most one statement result. The collector's root is saved in the
            // session under the result's schema name, together with the request id and the offset.
            if (listener instanceof OlapMdxDebugNodeCollector debugger) {
                UxServerRequestContext serverRequestContext = context.asServerRequestContext();

                String schemaName = result.getSchemaName();
                DorveFenServerSessionContext sessionContext = serverRequestContext.getSessionContext();
                sessionContext.setMdxDebuggerTree(schemaName,
                                                  new DebugMdxQueryExecTree(requestId,
                                                                            scriptOffset,
                                                                            debugger.getRoot()));
            }
        }

        // Also covers zero statement results, which gives an empty result list.
        return UxReply.actionSuccess(
                UxExecuteMdxScriptResult.createFromResults(
                        requestId,
                        asResults(context,
                                  scriptOffset,
                                  tableFormat,
                                  result.getStatementResults())
                ));
    }

    /**
     * Builds the client error from the exception's code, translated message and location range.
     * Compilation errors from Java-native code are attached when there are any.
     */
    private static UxExecuteMdxError asError(UxQueryContext context,
                                             int scriptOffset,
                                             ICdException exception) {
        UxJavaNativeErrors javaNativeErrors = null;
        if (exception instanceof OlapJavaNativeCompilationEvaluationException jException) {

            List<UxJavaNativeError> errors = new ArrayList<>();

            for (CompilationException.Error compilationError : jException.getCompilationErrors()) {
                errors.add(new UxJavaNativeError(compilationError.getLineNumber(),
                                                 compilationError.getStartPosition(),
                                                 compilationError.getEndPosition(),
                                                 compilationError.getErrorMessage()));
            }

            // An exception with no listed compilation errors leaves javaNativeErrors null rather
            // than holding an empty list.
            if (!errors.isEmpty()) {
                javaNativeErrors = new UxJavaNativeErrors(jException.getSourceCode(), errors);
            }
        }

        CdError error = exception.getError();

        // The location is combined with scriptOffset, which asReply and asResult pass unchanged
        // from the query.
        UxMdxRange range = UxUtils.setupMdxRange(scriptOffset, error.getLocation());
        String errorCode = error.getCode().getValue();
        String errorMessage = error.asMessage(context.getOlapBabylonService());

        return new UxExecuteMdxError(errorCode, errorMessage, range, javaNativeErrors);
    }

    /**
     * Keeps the data-set order, so the nth info describes the nth statement.
     */
    private static List<UxExecuteMdxResultInfo> asResultInfos(UxQueryContext context, List<OlapResStatementDataSet> dataSets) {

        List<UxExecuteMdxResultInfo> results = new ArrayList<UxExecuteMdxResultInfo>();
        for (OlapResStatementDataSet dataSet : dataSets) {
            results.add(asResultInfo(context, dataSet));
        }

        return results;
    }

    private static UxExecuteMdxResultInfo asResultInfo(UxQueryContext context, OlapResStatementDataSet dataSet) {

        // The type and details come from the data set's own summary, built with the translation
        // service. The error flag is read from the data set directly.
        OlapResScriptInfo info = dataSet.asScriptResultInfo(context.getOlapBabylonService());

        boolean error = dataSet.isError();
        String type = info.getType();
        String details = info.getDetails();

        return new UxExecuteMdxResultInfo(error, type, details);
    }

    /**
     * One result per data set, in statement order. An error in one statement becomes that entry's
     * error and does not stop the others.
     */
    private static List<UxExecuteMdxResult> asResults(UxQueryContext context,
                                                      int scriptOffset,
                                                      GviConstants.TableFormat tableFormat,
                                                      List<OlapResStatementDataSet> dataSets) {

        List<UxExecuteMdxResult> results = new ArrayList<UxExecuteMdxResult>();
        for (OlapResStatementDataSet dataSet : dataSets) {
            results.add(asResult(context, scriptOffset, tableFormat, dataSet));
        }

        return results;
    }

    private static UxExecuteMdxResult asResult(UxQueryContext context,
                                               int scriptOffset,
                                               GviConstants.TableFormat tableFormat,
                                               OlapResStatementDataSet dataSet) {
        // Timing is logged in the finally block, so it is recorded even when this method throws.
        long start = System.nanoTime();
        try {
            // The checks run in this order. Error first, then blank or command statements, which
            // produce an empty result, then the select, tidy-select and drillthrough types. Any
            // other type throws.
            if (dataSet.isError()) {
                return new UxExecuteMdxResult(asError(context,
                                                      scriptOffset,
                                                      dataSet.getException()));
            }

            if (dataSet.isBlank() || dataSet.isCommand()) {
                return new UxExecuteMdxResult();
            }

            if (dataSet instanceof OlapResSelectStatementDataSet sDataSet) {
                int axisCount = sDataSet.getAxisCount();
                // Up to three axes are rendered. For example, a 4-axis select gives
                // PIVOT_TABLE_AXIS_COUNT_ERROR with message arguments 4, 0 and 3 instead of data.
                if (axisCount > 3) {
                    OlapBabylonService babylon = context.getOlapBabylonService();
                    OlapErrorCode errorCode = OlapErrorCode.PIVOT_TABLE_AXIS_COUNT_ERROR;
                    String message = errorCode.asMessage(babylon, axisCount, 0, 3);

                    return new UxExecuteMdxResult(
                            new UxExecuteMdxError(errorCode.getValue(),
                                                  message)
                    );
                }

                // Only the tidy format takes the tidy path; every other format produces Google
                // Visualization JSON.
                return new UxExecuteMdxResult(
                        tableFormat == GviConstants.TableFormat.tidy
                        ? asTidyResponse(context, sDataSet)
                        : asGviResponse(context, sDataSet));
            }

            if (dataSet instanceof OlapResSelectStatementDataSetT tDataSet) {
                OlapResMdxTidyMaterializedTable table = tDataSet.materialize(false);
                return new UxExecuteMdxResult(table);
            }

            // The pattern both rejects unknown statement types and binds the drillthrough variable
            // used below.
            if (!(dataSet instanceof OlapResDrillthroughStatementDataSet dDataSet)) {
                throw new RuntimeException("internal error: unexpected MDX statement type ["
                        + dataSet.getClass().getSimpleName()
                        + "]");
            }

            // A drillthrough with no collection gives an empty result rather than JSON.
            if (dDataSet.getCollection() == null) {
                return new UxExecuteMdxResult();
            }
            return new UxExecuteMdxResult(asGviResponse(context, dDataSet));
        } finally {
            if (OlapLoggers.UX_REQUEST.isDebugEnabled()) {
                OlapLoggers.UX_REQUEST.debug("[UX] MDX data-set serialization : " + CdTimeUtils.formatNanosEx(start));
            }
        }
    }

    private static Object asTidyResponse(UxQueryContext context, OlapResSelectStatementDataSet dataSet) {
        MdxTidyTableHelper helper = new MdxTidyTableHelper(null,
                                                           dataSet,
                                                           null);

        return helper.create();
    }

    private static Object asGviResponse(UxQueryContext context, OlapResSelectStatementDataSet dataSet) {
        try {
            // Asks the data-source layer for JSON output; the rendered text is then parsed by
            // asJson.
            DataSourceParameters dsParams = new DataSourceParameters("out:json");
            String json = GviDorveFenMdxSelectJsonHelper.renderJsonResponseS(context,
                                                                           dsParams,
                                                                           null,
                                                                           dataSet);
            return asJson(json);

        } catch (DataSourceException ex) {
            // The checked data-source exception is rethrown unchecked, so a rendering failure
            // aborts the whole reply rather than only this statement.
            throw new RuntimeException("internal error: could not setup JSON response", ex);
        }
    }

    private static Object asGviResponse(UxQueryContext context, OlapResDrillthroughStatementDataSet dataSet) {
        try {
            DataSourceParameters dsParams = new DataSourceParameters("out:json");
            String json = GviDorveFenMdxDrillthroughJsonHelper.renderJsonResponseS(context,
                                                                                 dsParams,
                                                                                 dataSet);
            return asJson(json);

        } catch (DataSourceException ex) {
            throw new RuntimeException("internal error: could not setup JSON response", ex);
        }
    }

    /**
     * Parses the rendered JSON back into generic Gson structures (maps, lists, strings, doubles,
     * booleans), so the reply embeds it as structure rather than as a quoted string.
     */
    private static Object asJson(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, Object.class);
    }
}
