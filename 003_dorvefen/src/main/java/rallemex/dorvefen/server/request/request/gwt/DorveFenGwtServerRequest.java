package rallemex.dorvefen.server.request.request.gwt;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtQueryHandlerDispatcher;
import rallemex.dorvefen.gwt.shared.portlets.common.command.GwtAbstractMdxQuery;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;
import rallemex.dorvefen.request.request.DorveFenRequestType;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A GWT query run as a server request: one task dispatching the query to its handler.
 */
public class DorveFenGwtServerRequest extends DorveFenServerRequest<DorveFenGwtServerRequest, DorveFenGwtServerRequestReply, DorveFenGwtServerRequestContext> {

	private final GwtQuery gwtQuery;
	/**
	 * Set by unsafeSetupTaskSchedulingInfo and read by the SingleTask constructor. It stays NONE
	 * if setup has not run when setupTasks builds the task.
	 */
	private DorveFenSchemaAccessLockMode schemaAccessLockMode = DorveFenSchemaAccessLockMode.NONE;

	public DorveFenGwtServerRequest(OlapRequestId requestId, GwtQuery gwtQuery) {
		super(requestId);
		this.gwtQuery = gwtQuery;
	}

	/**
	 * Monitoring queries (e.g. loading the monitoring schema) are not chatty in the logs.
	 */
	@Nullable
	public static OlapChattyRequest isChattyRequest(GwtQuery query) {
		// Any other query gives null, so it is not marked as chatty.
		return query.isLoadMonitoring() ? OlapChattyRequest.loadMonitoringSchema : null;
	}

	@Nullable
	public static OlapRequestVerbosity getVerbosity(GwtQuery query) {
		// No GWT query sets a verbosity, so this is always null.
		return null;
	}

	public GwtQuery getGwtQuery() {
		return gwtQuery;
	}

	@Override
	@Nullable
	public OlapChattyRequest isChattyRequest() {
		return isChattyRequest(gwtQuery);
	}

	@Override
	@Nullable
	public OlapRequestVerbosity getVerbosity() {
		return getVerbosity(gwtQuery);
	}

	@Override
	public DorveFenRequestType getRequestType() {
		return DorveFenRequestType.OTHER;
	}

	@Override
	@Nullable
	public String getSchema() {
		return gwtQuery.getSchema();
	}

	@Override
	@Nullable
	public String getMdxForCancelReport() {
		// Only MDX queries have a text to show on cancel. Others give null.
		return gwtQuery instanceof GwtAbstractMdxQuery ? ((GwtAbstractMdxQuery) gwtQuery).getQuery() : null;
	}

	@Override
	public boolean isUiMonitored() {
		return gwtQuery.isMonitored();
	}

	@Override
	public DorveFenRequestCategory getCategory() {
		return DorveFenRequestCategory.GWT;
	}

	@Override
	public DorveFenRequestKind getKind() {
		// Checked first, so an MDX query counts as MDX even when it is also a schema write.
		if (gwtQuery instanceof GwtAbstractMdxQuery) {
			return DorveFenRequestKind.MDX;
		}
		return gwtQuery.isSchemaWrite() ? DorveFenRequestKind.LOAD : DorveFenRequestKind.OTHER;
	}

	@Override
	public String getInternalTypeName() {
		return gwtQuery.getClass().getSimpleName();
	}

	@Override
	public String getUserFriendlyTypeName() {
		return gwtQuery.getUserFriendlyTypeName();
	}

	@Override
	public Logger getLogger() {
		return OlapLoggers.GWT_REQUEST;
	}

	@Override
	public String getLoggerInfo() {
		return "GWT request [" + gwtQuery.getClass().getSimpleName() + "]";
	}

	@Override
	public boolean isSchemaLifeCycle() {
		return false;
	}

	@Override
	@Nullable
	protected String getSchemaLifeCycleName() {
		return null;
	}

	@Override
	@Nullable
	protected OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus(DorveFenGwtServerRequestContext requestContext) {
		return null;
	}

	@Override
	@Nullable
	protected OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase(DorveFenGwtServerRequestContext requestContext) {
		return null;
	}

	/**
	 * MDX queries are compiled now: the lock mode is taken from the compiled script and the
	 * compilation is reused by the handler. Schema writes take WRITE, other queries READ when they
	 * name a schema.
	 */
	@Override
	protected boolean unsafeSetupTaskSchedulingInfo(DorveFenGwtServerRequestContext requestContext) throws Exception {
		if (gwtQuery instanceof GwtAbstractMdxQuery) {
			final GwtAbstractMdxQuery mdxQuery = (GwtAbstractMdxQuery) gwtQuery;
			final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
			final OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(olapEngineRequestContext, (OlapInstrExecListener) null, null);
			final OlapEngineMdxScriptCompilationInfo compilation = mdxHelper.compileMdxScript(mdxQuery.getSchema(), "script", mdxQuery.getQuery(), UUID.randomUUID().toString());
			// Stored before the lock mode is read, so the handler can reuse it instead of
			// compiling again. It stays null for non-MDX queries.
			requestContext.setMdxCompilationInfo(compilation);
			final OlapScriptInstr instr = compilation.getScriptInstr();
			// A compilation without a script instruction takes no schema lock.
			schemaAccessLockMode = instr != null ? instr.getSchemaAccessLockMode() : DorveFenSchemaAccessLockMode.NONE;
			return true;
		}
		if (gwtQuery.isSchemaWrite()) {
			schemaAccessLockMode = DorveFenSchemaAccessLockMode.WRITE;
		} else if (gwtQuery.getSchema() != null) {
			schemaAccessLockMode = DorveFenSchemaAccessLockMode.READ;
		} else {
			schemaAccessLockMode = DorveFenSchemaAccessLockMode.NONE;
		}
		return true;
	}

	@Override
	protected void setupTasks(List<DorveFenServerTask> tasks, DorveFenGwtServerRequestContext requestContext) {
		// A GWT request always runs as exactly one task.
		tasks.add(new SingleTask(requestContext, this));
	}

	static class SingleTask extends DorveFenServerTask<DorveFenGwtServerRequest, DorveFenGwtServerRequestContext> {

		SingleTask(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request) {
			// The lock is built here from the mode chosen during setup, so that setup must come
			// before setupTasks.
			super(requestContext, request, "GWT", DorveFenSchemaAccessLock.create(request.getSchema(), request.schemaAccessLockMode));
		}

		@Override
		@SuppressWarnings("unchecked")
		public void unsafeExecute() {
			// An exception from the handler is caught by DorveFenServerTask.execute and goes to
			// the reply's onException, not to the executor.
			final GwtInfo response = GwtQueryHandlerDispatcher.dispatchQuery(requestContext, request.gwtQuery);
			requestContext.getRequestReply().reportResponse(this, response);
		}
	}
}
