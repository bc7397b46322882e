package rallemex.dorvefen.ux.processor;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.query.UxExecuteScriptI;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryKind;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A request of the UX API (/ux-api) or of the REST API (/api): one parsed UX query run as a single
 * task, with the schema lock the query asks for.
 */
public class UxServerRequest extends DorveFenServerRequest<UxServerRequest, UxServerRequestReply, UxServerRequestContext> {

	/**
	 * Fixed at construction; only builderSnapshot and the lock mode change later.
	 */
	private final UxApi api;
	@Nullable
	private final Locale locale;
	@Nullable
	private final UxAppType appType;
	@Nullable
	private final String navTreeUUID;
	private final HttpServletRequest httpRequest;
	private final UxQuery query;

	@Nullable
	private String builderSnapshot;

	/**
	 * Stays NONE until unsafeSetupTaskSchedulingInfo sets it. SingleTask reads it when built, so
	 * scheduling setup must come first.
	 */
	private DorveFenSchemaAccessLockMode schemaAccessLockMode = DorveFenSchemaAccessLockMode.NONE;

	public UxServerRequest( UxApi api, @Nullable Locale locale, @Nullable UxAppType appType, @Nullable String navTreeUUID, HttpServletRequest httpRequest, UxQuery query ) {
		super( query.getRequestId() );
		this.api = api;
		this.locale = locale;
		this.appType = appType;
		this.navTreeUUID = navTreeUUID;
		this.httpRequest = httpRequest;
		this.query = query;
	}

	public UxApi getApi() {
		return api;
	}

	@Nullable
	public Locale getLocale() {
		return locale;
	}

	@Nullable
	public UxAppType getAppType() {
		return appType;
	}

	@Nullable
	public String getNavTreeUUID() {
		return navTreeUUID;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public UxQuery getQuery() {
		return query;
	}

	@Nullable
	public String getBuilderSnapshot() {
		return builderSnapshot;
	}

	public void setBuilderSnapshot( @Nullable String builderSnapshot ) {
		this.builderSnapshot = builderSnapshot;
	}

	/*---------- CSRF support -----------------------------------------------------------------*/

	public boolean ignoreCSRFToken() {
		return query.ignoreCSRFToken();
	}

	/**
	 * The token comes from the OlapPrincipal stored in the session under "dorveFen.principal";
	 * null when there is no session or principal.
	 */
	@Nullable
	public String getCSRFSessionToken() {
		// No session is created here; without an existing session there is no token.
		HttpSession session = httpRequest.getSession( false );
		if ( session != null ) {
			OlapPrincipal principal = (OlapPrincipal) session.getAttribute( "dorveFen.principal" );
			if ( principal != null ) {
				return principal.getCSRFToken();
			}
		}
		return null;
	}

	@Nullable
	public String getCSRFHeaderToken() {
		return httpRequest.getHeader( "X-CSRF-TOKEN" );
	}

	public String toStringForCSRFError() {
		return query.getInternalTypeName() + ": " + httpRequest;
	}

	/*---------- request description ----------------------------------------------------------*/

	@Override
	@Nullable
	public OlapChattyRequest isChattyRequest() {
		return query.isChattyRequest();
	}

	@Override
	@Nullable
	public OlapRequestVerbosity getVerbosity() {
		return query.getVerbosity();
	}

	/**
	 * No boolean properties are known, so every name gives null.
	 */
	@Override
	@Nullable
	public Boolean getBooleanProperty( String name ) {
		return null;
	}

	/**
	 * Only "timestamp" is known; other names give null.
	 */
	@Override
	@Nullable
	public Long getLongProperty( String name ) {
		if ( "timestamp".equals( name ) ) {
			return query.getTimestamp();
		}
		return null;
	}

	/**
	 * Only "windowUId" and "widgetUId" are known; other names give null.
	 */
	@Override
	@Nullable
	public String getProperty( String name ) {
		if ( "windowUId".equals( name ) ) {
			return query.getWindowUId();
		}
		if ( "widgetUId".equals( name ) ) {
			return query.getWidgetUId();
		}
		return null;
	}

	@Override
	@Nullable
	public String getSchema() {
		return query.getSchemaName();
	}

	@Override
	@Nullable
	public String getMdxForCancelReport() {
		return query.getMdxForCancelReport();
	}

	@Override
	public boolean isMonitoredForTimeout() {
		return query.isMonitoredForTimeout();
	}

	@Override
	public boolean isLoadSchema() {
		return query.isLoadSchema();
	}

	@Override
	public boolean isUiMonitored() {
		return query.isMonitored();
	}

	@Override
	public DorveFenRequestCategory getCategory() {
		return DorveFenRequestCategory.UX;
	}

	/**
	 * A schema load counts as LOAD even when the query is of MDX kind.
	 */
	@Override
	public DorveFenRequestKind getKind() {
		if ( query.isLoadSchema() ) {
			return DorveFenRequestKind.LOAD;
		}
		return query.getKind() == UxQueryKind.MDX ? DorveFenRequestKind.MDX : DorveFenRequestKind.OTHER;
	}

	@Override
	public String getInternalTypeName() {
		return query.getInternalTypeName();
	}

	@Override
	public String getUserFriendlyTypeName() {
		return query.getUserFriendlyTypeName();
	}

	@Override
	public String getTrackingInfo() {
		return query.getTrackingInfo();
	}

	@Override
	public Logger getLogger() {
		return OlapLoggers.UX_REQUEST;
	}

	@Override
	public String getLoggerInfo() {
		return query.getLoggerInfo();
	}

	/*---------- schema life cycle ------------------------------------------------------------*/

	@Override
	public boolean isSchemaLifeCycle() {
		return query.isSchemaLifeCycle();
	}

	@Override
	@Nullable
	protected String getSchemaLifeCycleName() {
		return query.getSchemaLifeCycleName();
	}

	/**
	 * Null until the task has reported a reply.
	 */
	@Override
	@Nullable
	protected OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus( UxServerRequestContext requestContext ) {
		UxReply reply = requestContext.getRequestReply().getResponse();
		return reply != null ? reply.extractSchemaLifeCycleStatus() : null;
	}

	/**
	 * No phase is reported for UX requests.
	 */
	@Override
	@Nullable
	protected OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase( UxServerRequestContext requestContext ) {
		return null;
	}

	/*---------- tasks ------------------------------------------------------------------------*/

	/**
	 * MDX scripts are compiled now: the lock mode is taken from the compiled script and the
	 * compilation is reused by the query. Other queries say which lock they need.
	 */
	@Override
	protected boolean unsafeSetupTaskSchedulingInfo( UxServerRequestContext requestContext ) throws Exception {
		// The cheap logger check runs first, and the chatty or verbosity check only when debug is
		// on.
		if ( OlapLoggers.UX_REQUEST.isDebugEnabled() && OlapLoggers.isDebugEnabled( isChattyRequest(), getVerbosity() ) ) {
			OlapLoggers.UX_REQUEST.debug( getLoggerInfo() );
		}

		// Without a licence the query answers the unlicensed payload: nothing is compiled.
		boolean missing = requestContext.getOlapEngineComponent().getLixContent().isMissing();
		// The compilation is stored in the request context so the query can use it instead of
		// compiling again.
		if ( !missing && query instanceof UxExecuteScriptI script ) {
			OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
			// The debug collector is used only for debug runs; otherwise no listener is given.
			OlapInstrExecListener listener = script.isForDebug() ? new OlapMdxDebugNodeCollector() : null;
			OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create( olapEngineRequestContext, listener, null );

			String scriptName = script.getScriptName();
			String mdxHash = script.getMdxHash();
			OlapEngineMdxScriptCompilationInfo compilation = mdxHelper.compileMdxScript(
					script.getSchema(), CdStringUtils.isNotEmpty( scriptName ) ? scriptName : "script", script.getScript(), mdxHash );
			requestContext.setMdxCompilationInfo( compilation );

			OlapScriptInstr instr = compilation.getScriptInstr();
			// A compilation without a script instruction needs no lock.
			schemaAccessLockMode = instr != null ? instr.getSchemaAccessLockMode() : DorveFenSchemaAccessLockMode.NONE;
			return true;
		}

		schemaAccessLockMode = query.getSchemaAccessLockMode();
		return true;
	}

	@Override
	protected void setupTasks( List<DorveFenServerTask> tasks, UxServerRequestContext requestContext ) {
		tasks.add( new SingleTask( requestContext, this ) );
	}

	/**
	 * The one task of a UX request. It holds the lock for the request's schema in the mode chosen
	 * while scheduling.
	 */
	static class SingleTask extends DorveFenServerTask<UxServerRequest, UxServerRequestContext> {

		SingleTask( UxServerRequestContext requestContext, UxServerRequest request ) {
			super( requestContext, request, "UX", DorveFenSchemaAccessLock.create( request.getSchema(), request.schemaAccessLockMode ) );
		}

		@Override
		public void unsafeExecute() throws Exception {
			UxQueryContext queryContext = new UxQueryContext( requestContext );
			UxReply reply = request.query.execute( queryContext );
			// The reply is handed to the request reply, which also releases it.
			requestContext.getRequestReply().reportResponse( this, reply );
		}
	}
}
