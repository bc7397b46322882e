/*
 * Answers an MDX editor request by taking the script already compiled for the request, running it
 * against the schema the caller may use, and turning the outcome into an MdxQueryResult that holds
 * either an error or a Google Visualization JSON payload. handleImpl delegates to doHandleImpl,
 * which either returns a stored compilation result or executes the script. asGwtResponse then
 * routes by script error, empty script, one statement or several, and the generate methods
 * serialize the data and wrap it. Access is gated by the MDX IDE permission. The static
 * TESTING_MODE switch picks between a DataTable-based renderer and a helper-based JSON renderer
 * for select and drillthrough results.
 */
package rallemex.dorvefen.gwt.server.requesthandler.qeditor;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ResponseStatus;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.exception.CdError;
import rallemex.common.exception.ICdException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.javacompiler.CompilationException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.gwt.base.shared.model.mdx.GwtMdxQueryRange;
import rallemex.dorvefen.gwt.base.shared.model.validation.GwtJavaNativeError;
import rallemex.dorvefen.gwt.base.shared.model.validation.GwtJavaNativeErrors;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.common.command.GwtAbstractMdxQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.MdxQueryErrorResult;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.MdxQueryResult;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.RawMdxQueryResult;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptErrorDataSet;
import rallemex.dorvefen.olap.eval.exception.OlapJavaNativeCompilationEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizTableFactory;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenMdxDrillthroughJsonHelper;
import rallemex.dorvefen.server.gvi.utils.GviDorveFenMdxSelectJsonHelper;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * REQUEST is the concrete MDX query command. INSTR_LISTENER is the type the compiled helper's
 * instruction listener is cast to, and that listener is what createResult receives. The cast in
 * doHandleImpl is unchecked, so the listener set on the helper must really be of this type.
 */
public class GwtMdxQueryQueryHandler<REQUEST extends GwtAbstractMdxQuery, INSTR_LISTENER extends OlapInstrExecListener> extends GwtAbstractOlapEngineQueryHandler<REQUEST, MdxQueryResult> {

	/**
	 * Value of TESTING_MODE that selects the DataTable conversion path for select and drillthrough
	 * results.
	 */
	public final static int TESTING_MODE_NON_REGRESSION_5_X = 1;

	/**
	 * Global, mutable and shared by every handler instance. It defaults to -1, so the JSON helper
	 * renderers are used unless some code sets it to TESTING_MODE_NON_REGRESSION_5_X.
	 */
	public static int TESTING_MODE = -1;


	// region Internal service

	private static String createGviJsonResponse(DorveFenServerRequestContext requestContext, List<OlapResStatementDataSet> result) throws GviException, DataSourceException {
		// Builds one DataTable out of all statement results of a multi-statement script, using the
		// request's translation service and name context. It then renders that table through the
		// shared DataTable overload.
		GviGoogleVizTableFactory converter = new GviGoogleVizTableFactory(requestContext.getBabylonService(), requestContext.getNameContext());
		DataTable dataTable = converter.asDataTable(result);
		return createGviJsonResponse(requestContext, dataTable);
	}

	private static String createGviJsonResponse(IOlapCancellingContext context, OlapResDrillthroughStatementDataSet result) throws GviException, DataSourceException {
		// In testing mode the row set is converted to a DataTable using the data set's own
		// translation service and name context. Otherwise the drillthrough JSON helper writes the
		// response directly.
		if (TESTING_MODE == TESTING_MODE_NON_REGRESSION_5_X) {
			GviGoogleVizTableFactory converter = new GviGoogleVizTableFactory(result.getBabylonService(), result.getNameContext());
			DataTable dataTable = converter.asDataTable(context, result);
			return createGviJsonResponse(context, dataTable);
		}
		else {
			DataSourceParameters dsParams = new DataSourceParameters("out:json");
			return GviDorveFenMdxDrillthroughJsonHelper.renderJsonResponseS(context, dsParams, result);
		}
	}

	/**
	 * Wraps a DataTable in an OK status with an empty message and renders it as JSON; the table
	 * may also be null. The empty-result paths pass null here to get a valid response that carries
	 * no rows.
	 */
	public static String createGviJsonResponse(IOlapCancellingContext context, @Nullable DataTable dataTable) throws DataSourceException {
		ResponseStatus status = new ResponseStatus(StatusType.OK, null, "");
		DataSourceParameters dsParams = new DataSourceParameters("out:json");
		return GviGoogleVizJsonHelper.renderJsonResponse(context, dsParams, status, dataTable, false);
	}

	private static String createGviJsonResponse(IOlapCancellingContext context, OlapResSelectStatementDataSet result) throws GviException, DataSourceException {
		// Same switch as for drillthrough. The DataTable conversion here is given no cancelling
		// context, while the helper path receives the caller's context.
		if (TESTING_MODE == TESTING_MODE_NON_REGRESSION_5_X) {
			GviGoogleVizTableFactory converter = new GviGoogleVizTableFactory(result.getBabylonService(), result.getNameContext());
			DataTable dataTable = converter.asDataTable(null, result);
			return createGviJsonResponse(context, dataTable);
		}
		else {
			DataSourceParameters dsParams = new DataSourceParameters("out:json");
			return GviDorveFenMdxSelectJsonHelper.renderJsonResponseS(context, dsParams, null, result);
		}
	}

	// endregion

	@Override
	protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
		// The only check is that the role's permissions enable the MDX IDE. If they do not,
		// assertMdxIdeEnabled throws OlapRoleAuthorizationException and the request is refused
		// before it is handled.
		return new GwtAbstractQueryHandler.AssertProcessor<REQUEST>() {
			@Override
			public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, REQUEST request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
				permissions.assertMdxIdeEnabled();
			}
		};
	}

	/**
	 * Final, so that every result, success or error, gets the request's query offset applied after
	 * doHandleImpl. Subclasses customize doHandleImpl or createResult instead.
	 */
	@Override
	protected final MdxQueryResult handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest) {
		MdxQueryResult result = doHandleImpl(dorveFenServerRequestContext, serverRequest);
		result.applyOffset(serverRequest.getQueryOffset());
		return result;
	}

	/**
	 * Relies on the request context already holding MDX compilation info for this request. The
	 * query text is recorded as an "MDX" detail first, so it is logged even when compilation or
	 * execution fails.
	 */
	protected MdxQueryResult doHandleImpl(DorveFenGwtServerRequestContext requestContext, REQUEST serverRequest) {
		OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
		olapEngineRequestContext.onMdxDetailAdded("MDX", serverRequest.getSchema(), serverRequest.getQuery());

		OlapEngineMdxScriptCompilationInfo compilationInfo = requestContext.getMdxCompilationInfo();

		OlapResScriptDataSet compilationResult = compilationInfo.getResult();
		// A result already present on the compilation info is answered as is, without looking up
		// the schema or executing anything.
		if (compilationResult != null) {
			OlapEngineMdxHelper mdxHelper = compilationInfo.getHelper();
			INSTR_LISTENER debuggerProfiler = (INSTR_LISTENER) mdxHelper.getInstrExecListener();
			return asGwtResponse(requestContext, serverRequest, debuggerProfiler, compilationResult);
		}

		OlapScriptInstr scriptInstr = compilationInfo.getScriptInstr();
		// Without a stored result the script instruction must exist. Its absence throws instead of
		// producing an error result.
		if (scriptInstr == null) {
			throw new RuntimeException("internal error: missing MDX script evaluation instruction");
		}

		OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
		String schemaName = serverRequest.getSchema();
		// The schema is resolved through the authorized lookup with the lock mode the script asks
		// for. A null return becomes a SCHEMA_MISSING error result whose translated message names
		// the schema, and it carries no range.
		OlapSchema schema = olapEngine.getAuthorizedSchema(olapEngineRequestContext, scriptInstr.getSchemaAccessLockMode(), schemaName);

		if (schema == null) {
			OlapBabylonService babylon = requestContext.getBabylonService();
			String message = babylon.translate("schemaNotFound", new Serializable[]{schemaName});
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.SCHEMA_MISSING.getValue(), message, null);
		}

		long start = System.nanoTime();
		OlapEngineMdxHelper mdxHelper = compilationInfo.getHelper();
		INSTR_LISTENER debuggerProfiler = (INSTR_LISTENER) mdxHelper.getInstrExecListener();

		OlapEngineMdxScriptExecutionInfo executionInfo = compilationInfo.asExecutionInfo();

		OlapResScriptErrorDataSet set = null;

		// When a listener is attached it can veto execution. An OlapException from assertExecution
		// becomes an error data set for this script and schema, and the script is then not
		// executed.
		if (debuggerProfiler != null) {
			try {
				debuggerProfiler.assertExecution(executionInfo.getScriptInstr());
			} catch (OlapException ex) {
				set = new OlapResScriptErrorDataSet(executionInfo.getName(), schema.getName(), ex);
			}
		}

		OlapResScriptDataSet scriptResult;

		if (set == null) {
			scriptResult = mdxHelper.executeMdxScript(executionInfo, schema);
		} else {
			// debugger error
			scriptResult = set;
		}

		// Called for executed and vetoed results alike.
		addCacheStats(olapEngineRequestContext, scriptResult);

		// Elapsed time is measured from just after the schema lookup. It therefore covers the veto
		// check, execution and cache stats, but not compilation.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("(GWT handler) MDX : " + CdTimeUtils.formatNanosEx(start));
		}

		return asGwtResponse(requestContext, serverRequest, debuggerProfiler, scriptResult);
	}

	/**
	 * Checks run in a fixed order: a script-level error wins over any statement results, and an
	 * empty script yields a success with no table. Exactly one statement is handled on its own,
	 * while several go out together as a SCRIPT result. For example, three statement results
	 * produce one DataTable built from all three.
	 */
	private MdxQueryResult asGwtResponse(DorveFenGwtServerRequestContext requestContext, REQUEST serverRequest, INSTR_LISTENER debuggerProfiler, OlapResScriptDataSet result) {
		if (result.isError()) {
			return generateErrorResult(requestContext, serverRequest, result.getError());
		}
		if (result.isEmpty()) {
			return generateSuccessResult(requestContext, serverRequest, debuggerProfiler);
		}

		List<OlapResStatementDataSet> statementResults = result.getStatementResults();
		if (statementResults.size() == 1) {
			return generateSingleStatementResult(requestContext, serverRequest, debuggerProfiler, statementResults.get(0));
		}
		return generateMultiStatementsResult(requestContext, serverRequest, debuggerProfiler, statementResults);
	}

	/**
	 * Null results are ignored. Otherwise the "Cache" detail is added only when the captured text
	 * is non-empty.
	 */
	private void addCacheStats(OlapEngineRequestContext olapEngineRequestContext, OlapResScriptDataSet result) {
		if (result == null) {
			return;
		}

		// nothing is written to the stream yet, so no stats are reported
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(out);

		stream.flush();
		stream.close();

		String stats = out.toString();
		if (stats.length() > 0) {
			olapEngineRequestContext.onDetailAdded("Cache", stats);
		}
	}

	/**
	 * Order matters: a statement error is reported before the statement's class is examined. Blank
	 * statements and commands produce the empty success result whatever their class.
	 */
	private MdxQueryResult generateSingleStatementResult(DorveFenServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest, INSTR_LISTENER debuggerProfiler, OlapResStatementDataSet result) {
		if (result.isError()) {
			return generateErrorResult(dorveFenServerRequestContext, serverRequest, result.getException());
		}
		if (result.isBlank()) { // no command, no drillthrough without collection and no query => there is no selection box (it's a blank statement)
			return generateSuccessResult(dorveFenServerRequestContext, serverRequest, debuggerProfiler);
		}
		if (result.isCommand()) {
			return generateSuccessResult(dorveFenServerRequestContext, serverRequest, debuggerProfiler);
		}
		if (result instanceof OlapResSelectStatementDataSet) {
			OlapResSelectStatementDataSet selectResult = (OlapResSelectStatementDataSet) result;
			int axisCount = selectResult.getAxisCount();
			// Accepted select results have at most three axes. For example, a query with four axes
			// yields a PIVOT_TABLE_AXIS_COUNT_ERROR whose arguments are 4, 0 and 3, and no range
			// is attached.
			if (axisCount > 3) {
				CdError error = new OlapError(OlapErrorCode.PIVOT_TABLE_AXIS_COUNT_ERROR, new Serializable[]{axisCount, 0, 3});
				return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), error.getCode().getValue(), error.asMessage(dorveFenServerRequestContext.getBabylonService()), null);
			}
			return generateSuccessResult(dorveFenServerRequestContext, serverRequest, debuggerProfiler, selectResult);
		}

		if (result instanceof OlapResDrillthroughStatementDataSet) {
			OlapResDrillthroughStatementDataSet drillthroughResult = (OlapResDrillthroughStatementDataSet) result;
			if (drillthroughResult.getCollection() == null) { // no selection box (details of drillthrough) => no results
				return generateSuccessResult(dorveFenServerRequestContext, serverRequest, debuggerProfiler);
			}
			return generateSuccessResult(dorveFenServerRequestContext, serverRequest, debuggerProfiler, drillthroughResult);
		}

		// Any other statement class ends the request with a programming exception rather than an
		// error result.
		throw new CdProgrammingException("internal error : MDX statement type not supported!");
	}

	/**
	 * Serializes a drillthrough row set with kind DRILLTHROUGH. Both serialization exceptions
	 * become GVI_RESULT_SET_SERIALIZATION_ERROR results that carry the exception message and no
	 * query range.
	 */
	private MdxQueryResult generateSuccessResult(DorveFenServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest, @Nullable INSTR_LISTENER debuggerProfiler, OlapResDrillthroughStatementDataSet result) {
		try {
			long start = System.nanoTime();
			String gviJsonResponse = createGviJsonResponse(dorveFenServerRequestContext, result);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("(GWT handler) MDX GVI row-data-set : " + CdTimeUtils.formatNanosEx(start));
			}

			return createResult(dorveFenServerRequestContext,
					serverRequest.getSchema(),
					serverRequest.getQueryId(),
					serverRequest.getQuery(),
					debuggerProfiler,
					RawMdxQueryResult.Kind.DRILLTHROUGH,
					gviJsonResponse);
		} catch (DataSourceException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		} catch (GviException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		}
	}

	/**
	 * Used for blank statements, commands, empty scripts and drillthroughs without a collection.
	 * It renders an OK response with no table and labels it SELECT. Only DataSourceException can
	 * arise, because the DataTable overload declares nothing else.
	 */
	private MdxQueryResult generateSuccessResult(DorveFenServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest, @Nullable INSTR_LISTENER debuggerProfiler) {
		try {
			long start = System.nanoTime();
			String gviJsonResponse = createGviJsonResponse(dorveFenServerRequestContext, (DataTable)null);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("(GWT handler) MDX GVI md-data-set : " + CdTimeUtils.formatNanosEx(start));
			}

			return createResult(dorveFenServerRequestContext,
					serverRequest.getSchema(),
					serverRequest.getQueryId(),
					serverRequest.getQuery(),
					debuggerProfiler,
					RawMdxQueryResult.Kind.SELECT,
					gviJsonResponse);
		} catch (DataSourceException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		}
	}

	/**
	 * Select counterpart of the drillthrough overload, labelled SELECT, with the same mapping of
	 * both exception types.
	 */
	private MdxQueryResult generateSuccessResult(DorveFenServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest, @Nullable INSTR_LISTENER debuggerProfiler, OlapResSelectStatementDataSet result) {
		try {
			long start = System.nanoTime();

			String gviJsonResponse = createGviJsonResponse(dorveFenServerRequestContext, result);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("(GWT handler) MDX GVI md-data-set : " + CdTimeUtils.formatNanosEx(start));
			}

			return createResult(dorveFenServerRequestContext,
					serverRequest.getSchema(),
					serverRequest.getQueryId(),
					serverRequest.getQuery(),
					debuggerProfiler,
					RawMdxQueryResult.Kind.SELECT,
					gviJsonResponse);
		} catch (DataSourceException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		} catch (GviException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		}
	}

	/**
	 * Builds the error result from the exception's CdError. It uses the error code, the message
	 * translated through the request's translation service, and an editor range derived from the
	 * error location. Java native compilation failures also carry their source code and the
	 * position of each error; for every other exception the java native errors stay null.
	 */
	private MdxQueryResult generateErrorResult(DorveFenServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest, ICdException errorResult) {
		GwtJavaNativeErrors javaNativeErrors = null;
		if (errorResult instanceof OlapJavaNativeCompilationEvaluationException) {
			OlapJavaNativeCompilationEvaluationException error = (OlapJavaNativeCompilationEvaluationException) errorResult;
			javaNativeErrors = toJavaNativeErrors(error.getSourceCode(), error.getCompilationErrors());
		}

		CdError cdError = errorResult.getError();

		GwtMdxQueryRange range = createMdxRange(cdError.getLocation());
		String schema = serverRequest.getSchema();
		String queryId = serverRequest.getQueryId();
		String value = cdError.getCode().getValue();
		String message = cdError.asMessage(dorveFenServerRequestContext.getBabylonService());
		return new MdxQueryErrorResult(schema, queryId, value, message, range)
				.withJavaNativeErrors(javaNativeErrors);
	}

	/**
	 * Copies each compiler error's line, start and end positions and message, keeping list order.
	 * An empty error list yields an empty list with the source code still attached.
	 */
	private GwtJavaNativeErrors toJavaNativeErrors(String sourceCode, List<CompilationException.Error> compilationErrors) {
		List<GwtJavaNativeError> errors = new ArrayList<GwtJavaNativeError>();
		for (CompilationException.Error compilationError : compilationErrors) {
			errors.add(new GwtJavaNativeError(compilationError.getLineNumber(), compilationError.getStartPosition(), compilationError.getEndPosition(), compilationError.getErrorMessage()));
		}
		return new GwtJavaNativeErrors(sourceCode, errors);
	}


	/**
	 * Protected hook that builds the final response. This implementation keeps only the schema,
	 * kind, JSON, query id and MDX text, so a subclass that needs the listener or the context must
	 * override it.
	 */
	protected MdxQueryResult createResult(DorveFenServerRequestContext dorveFenServerRequestContext, String schemaName, String queryId, String mdx, @Nullable INSTR_LISTENER debuggerProfiler, RawMdxQueryResult.Kind kind, String gviJsonResponse) {
		return new RawMdxQueryResult(
				schemaName,
				kind,
				gviJsonResponse,
				queryId,
				mdx);
	}

	/**
	 * Returns no listener by default; an overriding subclass can supply one.
	 */
	@Nullable
	protected INSTR_LISTENER createDebuggerProfiler(OlapBabylonService babylonService) {
		return null;
	}

	/**
	 * Renders all statement results as one JSON table with kind SCRIPT. Serialization failures map
	 * to the same error code as the single-statement paths.
	 */
	private MdxQueryResult generateMultiStatementsResult(DorveFenServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest, @Nullable INSTR_LISTENER debuggerProfiler, List<OlapResStatementDataSet> result) {
		try {
			long start = System.nanoTime();
			String gviJsonResponse = createGviJsonResponse(dorveFenServerRequestContext, result);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("(GWT handler) MDX GVI script : " + CdTimeUtils.formatNanosEx(start));
			}

			return createResult(dorveFenServerRequestContext,
					serverRequest.getSchema(),
					serverRequest.getQueryId(),
					serverRequest.getQuery(),
					debuggerProfiler,
					RawMdxQueryResult.Kind.SCRIPT,
					gviJsonResponse);
		} catch (DataSourceException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		} catch (GviException ex) {
			return new MdxQueryErrorResult(serverRequest.getSchema(), serverRequest.getQueryId(), OlapErrorCode.GVI_RESULT_SET_SERIALIZATION_ERROR.getValue(), ex.getMessage(), null);
		}
	}

}
