package rallemex.dorvefen.server.context;

import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.requesthandler.debugger.DebugMdxQueryExecTree;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.eval.cache.OlapSessionCacheManager;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * The server side of a user session: kept as an attribute of the HTTP session (or created on its
 * own for internal requests), it owns the engine session context of the user.
 */
public class DorveFenServerSessionContext {

	/**
	 * Key of the HTTP session attribute holding this context; getOrCreateSessionContext stores it
	 * and onSessionDestroyed removes it.
	 */
	public static final String ATTRIBUTE = "dorveFenServer.sessionContext";

	private final DorveFenServerApplicationContext applicationContext;
	@Nullable
	private final HttpSession httpSession;
	private final OlapEngineSessionContext olapEngineSessionContext;
	private final OlapSessionCacheManager cacheSession;
	/**
	 * One tree per schema name; setting a tree for the same schema replaces the previous one. All
	 * trees are dropped in onDestroyed.
	 */
	private final Map<String, DebugMdxQueryExecTree> mdxDebuggerTrees = new ConcurrentHashMap<>();

	public DorveFenServerSessionContext(DorveFenServerApplicationContext applicationContext, @Nullable HttpSession httpSession, String sessionId, OlapPrincipal user, boolean monitoring) {
		this.applicationContext = applicationContext;
		this.httpSession = httpSession;
		this.olapEngineSessionContext = new OlapEngineSessionContext(applicationContext.getOlapEngineApplicationContext(), monitoring, sessionId, user);
		// the sessions of the server are listed and logged out through the cache manager
		this.cacheSession = new OlapSessionCacheManager(olapEngineSessionContext, httpSession);
		// Every constructed context is registered here and only onDestroyed unregisters it, so
		// each context must end with onDestroyed.
		applicationContext.getCacheManager().registerSession(cacheSession);
	}

	/**
	 * A session context not bound to any HTTP session (internal requests, cache rebuilds, ...).
	 */
	public static DorveFenServerSessionContext createSessionLess(DorveFenServerApplicationContext applicationContext, OlapPrincipal user, boolean monitoring) {
		// A random id gives each call its own engine session. No HTTP session listener covers it,
		// so the caller must call onDestroyed.
		return new DorveFenServerSessionContext(applicationContext, null, "internal-" + UUID.randomUUID(), user, monitoring);
	}

	/**
	 * The request must belong to an authenticated session (see the authentication filters).
	 */
	public static DorveFenServerSessionContext getOrCreateSessionContext(HttpServletRequest httpRequest) {
		// getSession(false) never creates a session; a request without one is refused instead.
		final HttpSession session = httpRequest.getSession(false);
		if (session == null) {
			throw new DorveFenServerSessionException("missing HTTP session");
		}
		// Locking on the session makes the check and the creation one step, so concurrent requests
		// of one session create and register only one context.
		synchronized (session) {
			final DorveFenServerSessionContext existing = (DorveFenServerSessionContext) session.getAttribute(ATTRIBUTE);
			if (existing != null) {
				// Each request reusing the context reports it to its cache manager session.
				existing.cacheSession.onUsed();
				return existing;
			}
			final OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
			// Without a principal, no context is created and no attribute is stored.
			if (principal == null) {
				throw new DorveFenServerSessionException("missing authenticated user");
			}
			final DorveFenServerApplicationContext appContext = DorveFenServerApplicationContext.getApplicationContext(httpRequest.getServletContext());
			// The HTTP session id becomes the engine session id, with monitoring off.
			final DorveFenServerSessionContext context = new DorveFenServerSessionContext(appContext, session, session.getId(), principal, false);
			session.setAttribute(ATTRIBUTE, context);
			return context;
		}
	}

	/**
	 * Called once the HTTP session is gone (timeout, logout, ...).
	 */
	public static void onSessionDestroyed(@Nullable HttpSession session) {
		if (session == null) {
			return;
		}
		final DorveFenServerSessionContext context;
		// On an already invalidated session, the servlet API throws IllegalStateException from
		// these calls; nothing is cleaned up here then.
		try {
			context = (DorveFenServerSessionContext) session.getAttribute(ATTRIBUTE);
			// Removed before onDestroyed runs, so a second call finds null and does not destroy
			// the context twice.
			session.removeAttribute(ATTRIBUTE);
		} catch (IllegalStateException alreadyInvalidated) {
			return;
		}
		if (context != null) {
			context.onDestroyed();
		}
	}

	public void onDestroyed() {
		// Errors are logged, not thrown, so the session teardown calling this goes on.
		try {
			mdxDebuggerTrees.clear();
			// the engine session is destroyed once unregistered
			applicationContext.getCacheManager().unregisterSession(cacheSession);
		} catch (RuntimeException ex) {
			OlapLoggers.GENERAL.warn("[session] " + getSessionId() + " : on-destroyed error", ex);
		}
	}

	public DorveFenServerApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Nullable
	public HttpSession getHttpSession() {
		return httpSession;
	}

	public OlapEngineSessionContext getOlapEngineSessionContext() {
		return olapEngineSessionContext;
	}

	public String getSessionId() {
		return olapEngineSessionContext.getSessionId();
	}

	public OlapPrincipal getUser() {
		return olapEngineSessionContext.getUser();
	}

	public String getUserName() {
		return olapEngineSessionContext.getUserName();
	}

	public String getUserRoleName() {
		return olapEngineSessionContext.getUserRoleName();
	}

	public Locale getUserLocale() {
		return olapEngineSessionContext.getUserLocale();
	}

	@Nullable
	public OlapTenant getUserTenant() {
		return olapEngineSessionContext.getUserTenant();
	}

	public IOlapCalculatedMembers getCalcMemberManagerForLookup(OlapSchema schema, OlapCalculatedMemberManager calcMemberManager) {
		return olapEngineSessionContext.getCalcMemberManagerForLookup(schema, calcMemberManager);
	}

	public OlapDocsRepository getDocsRepository(OlapRuntimeContext context) {
		return applicationContext.getDocsRepository(context);
	}

	@Nullable
	public DorveFenPrintService getPrintService() {
		return applicationContext.getPrintService();
	}

	public void setMdxDebuggerTree(String schemaName, DebugMdxQueryExecTree tree) {
		mdxDebuggerTrees.put(schemaName, tree);
	}

	@Nullable
	public DebugMdxQueryExecTree getMdxDebuggerTree(String schemaName) {
		return mdxDebuggerTrees.get(schemaName);
	}
}
