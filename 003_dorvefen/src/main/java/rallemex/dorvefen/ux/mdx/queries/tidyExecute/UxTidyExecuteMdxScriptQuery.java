/*
 * Runs an MDX script for a tidy-table reply, starting from the compilation info that the query
 * context already holds. executeQuery replies at once when compilation produced a data set.
 * Otherwise it gets the authorized schema, lets the instruction listener check the script, runs it
 * and passes the outcome to asReply. asReply turns an error into one error payload built by
 * asError, with a source range and any Java compilation errors. A success is serialized by
 * UxTidySerializerUtils, after a debugger tree is stored in the session when the listener is a
 * debug node collector. setupMdxRequestProperties sets the engine request context up for tidy
 * evaluation, capped by tidyMaxRowCount.
 */
package rallemex.dorvefen.ux.mdx.queries.tidyExecute;

import rallemex.common.exception.CdError;
import rallemex.common.exception.ICdException;
import rallemex.common.gvi.GviConstants;
import rallemex.common.javacompiler.CompilationException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.gwt.server.requesthandler.debugger.DebugMdxQueryExecTree;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptErrorDataSet;
import rallemex.dorvefen.olap.eval.exception.OlapJavaNativeCompilationEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxExecuteScriptI;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryKind;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxJavaNativeError;
import rallemex.dorvefen.ux.common.validation.UxJavaNativeErrors;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.mdx.queries.tidyExecute.result.UxTidyExecuteMdxError;
import rallemex.dorvefen.ux.mdx.queries.tidyExecute.result.UxTidyExecuteMdxScriptResult;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;
import rallemex.dorvefen.ux.tidy.serialize.UxTidySerializerUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class UxTidyExecuteMdxScriptQuery extends UxMdxConsoleQuery implements UxExecuteScriptI {
	private final boolean json;
	private final boolean flat;
	private final boolean infos;
	private final String schemaName;
	/**
	 * Fixed value returned by getScriptName, since the script has no name of its own here.
	 */
	private final String scriptName="n/a";
	private final String scriptHash;
	private final String script;
	@Nullable
	private final Integer tidyMaxRowCount;
	private final boolean reportingMF;
	/**
	 * Constant false, so isForDebug reports false for every instance.
	 */
	private final boolean debug=false;

	protected UxTidyExecuteMdxScriptQuery(UxQueryMeta meta, OlapRequestId requestId, boolean json, boolean flat, boolean infos, String schemaName, String script, @Nullable Integer tidyMaxRowCount, boolean reportingMF) {
		super(meta, requestId);

		// A random UUID rather than a digest of the script text, so two queries with the same
		// script still return different values from getMdxHash.
		this.scriptHash=UUID.randomUUID().toString();

		this.json=json;
		this.flat=flat;
		this.infos=infos;
		this.schemaName=schemaName;
		this.script=script;
		this.tidyMaxRowCount=tidyMaxRowCount;
		this.reportingMF=reportingMF;
	}

	@Override
	public String getSchema() {
		return this.schemaName;
	}

	@Override
	public String getScriptName() {
		return this.scriptName;
	}

	@Override
	public String getMdxHash() {
		return this.scriptHash;
	}

	@Override
	public String getScript() {
		return this.script;
	}

	@Override
	public boolean isForDebug() {
		return this.debug;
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
	public String getMdxForCancelReport() {
		return this.script;
	}

	@Override
	public boolean isMonitoredForTimeout() {
		return true;
	}

	@Override
	public void setupMdxRequestProperties(OlapEngineRequestContext requestContext) {
		// Default cell properties are requested only in reportingMF mode; otherwise null is
		// passed.
		List<OlapCellProperty> mdxDefaultRequestedCellProperties = this.reportingMF ? OlapIntrinsicCellProperties.DEFAULT_EX : null;
		boolean forTidyEvaluation = true;
		requestContext.setupMdxRequestProperties(this.reportingMF, mdxDefaultRequestedCellProperties, forTidyEvaluation, this.tidyMaxRowCount, null, null, null);
	}

	@Override
	protected UxReply executeQuery(UxQueryContext queryContext) {
		String requestId=""+getRequestId().getId();
		// Offset zero means error ranges and the debugger tree are placed relative to the start of
		// the script text.
		int scriptOffset=0;
		GviConstants.TableFormat tableFormat=GviConstants.TableFormat.tidy;

		OlapEngineRequestContext engineRequestContext=queryContext.getOlapEngineRequestContext();

		// The script is recorded as a request detail before any outcome is checked, so scripts
		// that failed to compile are recorded too.
		engineRequestContext.onMdxDetailAdded("MDX", this.schemaName, this.script);

		OlapEngineMdxScriptCompilationInfo compilationInfo=queryContext.getMdxCompilationInfo();
		OlapResScriptDataSet compilationResult=compilationInfo.getResult();
		// A non-null compilation result means compilation already produced the outcome, so it is
		// converted directly and nothing is executed.
		if (compilationResult!=null) {
			OlapEngineMdxHelper mdxHelper=compilationInfo.getHelper();
			OlapInstrExecListener listener=mdxHelper.getInstrExecListener();
			return asReply(queryContext, requestId, scriptOffset, listener, this.json, this.flat, this.infos, tableFormat, compilationResult);
		}

		OlapScriptInstr scriptInstr=compilationInfo.getScriptInstr();
		// Neither a result nor an instruction means the compilation info is inconsistent, which is
		// reported as an internal runtime error.
		if (scriptInstr==null) {
			throw new RuntimeException("internal error: missing MDX script evaluation instruction");
		}

		List<OlapStatementInstr> statements=scriptInstr.getStatements();
		// A script with no statements gives a success reply whose payload has neither an error nor
		// results.
		if (statements.isEmpty()) {
			return UxReply.actionSuccess(UxTidyExecuteMdxScriptResult.empty(requestId));
		}

		OlapEngineComponent olapEngine=engineRequestContext.getOlapEngineComponent();
		// The lock mode comes from the compiled script, so schema access matches what the
		// statements need.
		OlapSchema schema=olapEngine.getAuthorizedSchema(engineRequestContext, scriptInstr.getSchemaAccessLockMode(), this.schemaName);
		// A missing or unauthorized schema is not a transport failure: the reply is still
		// actionSuccess, carrying a SCHEMA_MISSING error with a translated message.
		if (schema==null) {
			OlapBabylonService babylon=queryContext.getOlapBabylonService();
			return UxReply.actionSuccess(UxTidyExecuteMdxScriptResult.createFromError(requestId, new UxTidyExecuteMdxError(OlapErrorCode.SCHEMA_MISSING.getValue(), babylon.translate("schemaNotFound", new Serializable[]{this.schemaName}))));
		}

		// Used only for the debug timing log below.
		long startNS=System.nanoTime();

		OlapEngineMdxScriptExecutionInfo executionInfo=compilationInfo.asExecutionInfo();
		OlapEngineMdxHelper mdxHelper=compilationInfo.getHelper();

		OlapInstrExecListener listener=mdxHelper.getInstrExecListener();
		OlapResScriptErrorDataSet r=null;
		// The listener is optional; when present, an OlapException from assertExecution turns into
		// an error data set, and the script is then never executed.
		if (listener!=null) {
			try {
				listener.assertExecution(executionInfo.getScriptInstr());
			}
			catch (OlapException ex) {
				r=new OlapResScriptErrorDataSet(executionInfo.getName(), schema.getName(), ex);
			}
		}

		OlapResScriptDataSet result;
		if (r!=null) {
			result=r;
		}
		else {
			result=mdxHelper.executeMdxScriptUX(executionInfo, schema);
		}

		if (OlapLoggers.UX_REQUEST.isDebugEnabled()) {
			OlapLoggers.UX_REQUEST.debug("[UX] MDX : "+CdTimeUtils.formatNanosEx(startNS));
		}

		return asReply(queryContext, requestId, scriptOffset, listener, this.json, this.flat, this.infos, tableFormat, result);
	}

	/**
	 * Every reply path goes through here: a script error becomes a success reply with an error
	 * payload, and a result becomes serialized statement results.
	 */
	private static UxReply asReply(UxQueryContext context, String requestId, int scriptOffset, @Nullable OlapInstrExecListener listener, boolean json, boolean flat, boolean infos, GviConstants.TableFormat tableFormat, OlapResScriptDataSet result) {
		if (result.isError()) {
			return UxReply.actionSuccess(UxTidyExecuteMdxScriptResult.createFromError(requestId, asError(context, scriptOffset, result.getError())));
		}

		if (listener instanceof OlapMdxDebugNodeCollector debugger) {
			UxServerRequestContext serverRequestContext=context.asServerRequestContext();

			String schemaName=result.getSchemaName();

			DorveFenServerSessionContext sessionContext=serverRequestContext.getSessionContext();
			// The tree is keyed by the schema name taken from the result, together with the
			// request id and script offset.
			sessionContext.setMdxDebuggerTree(schemaName, new DebugMdxQueryExecTree(requestId, scriptOffset, debugger.getRoot()));
		}

		try {
			return UxTidySerializerUtils.asMdxReply(context, json, flat, infos, result.getStatementResults());
		}
		catch (IOException ex) {
			OlapLoggers.MDX_EVALUATION.error("[reply] MDX "+requestId+" could not serialize the reply", ex);
			return UxReply.error(context, CdError.create(UxErrorCode.REPLY_SERIALIZATION_ERROR, new Serializable[]{ex.getMessage()}));
		}
	}

	/**
	 * Builds the client error from the exception's CdError, adding Java native compilation details
	 * when the exception carries them.
	 */
	private static UxTidyExecuteMdxError asError(UxQueryContext context, int scriptOffset, ICdException exception) {
		UxJavaNativeErrors javaNativeErrors=null;
		if (exception instanceof OlapJavaNativeCompilationEvaluationException jException) {
			List<UxJavaNativeError> errors=new ArrayList<>();
			for (CompilationException.Error compilationError : jException.getCompilationErrors()) {
				errors.add(new UxJavaNativeError(compilationError.getLineNumber(), compilationError.getStartPosition(), compilationError.getEndPosition(), compilationError.getErrorMessage()));
			}

			// Compilation details are attached only when at least one compilation error was found,
			// so an empty list gives null.
			if (!errors.isEmpty()) {
				javaNativeErrors=new UxJavaNativeErrors(jException.getSourceCode(), errors);
			}
		}

		CdError error=exception.getError();

		// For example, with the offset 0 used by executeQuery, the error location maps to the
		// range as given within the script.
		UxMdxRange range=UxUtils.setupMdxRange(scriptOffset, error.getLocation());

		String errorCode=error.getCode().getValue();
		String errorMessage=error.asMessage(context.getOlapBabylonService());

		return new UxTidyExecuteMdxError(errorCode, errorMessage, range, javaNativeErrors);
	}
}
