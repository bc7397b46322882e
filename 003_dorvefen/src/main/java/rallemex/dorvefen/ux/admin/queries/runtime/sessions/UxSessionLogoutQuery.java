/*
 * Ends a server session given its id, either as an admin query that answers with a plain success
 * or through the static logout method. The id is resolved in the application's cache manager. A
 * session bound to an HTTP session is logged out of the authentication service and then
 * invalidated; any other cached session is just unregistered. Failures in either HTTP step are
 * logged as warnings and never reach the caller.
 */
package rallemex.dorvefen.ux.admin.queries.runtime.sessions;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.eval.cache.IOlapSessionCacheManager;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public class UxSessionLogoutQuery extends UxAdminQuery {

    @Nullable
    private final String uuid;

    protected UxSessionLogoutQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
        super(meta, requestId);

        this.uuid = uuid;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        DorveFenServerSessionContext sessionContext = queryContext.getSessionContext();
        logout(sessionContext, uuid);

        // Success is returned even when the id was empty or matched no cached session, since
        // logout then does nothing.
        return UxReply.actionSuccess();
    }

    public static void logout(DorveFenServerSessionContext sessionContext, @Nullable String sessionId) {
        if (CdStringUtils.isEmpty(sessionId)) {
            return;
        }

        DorveFenServerApplicationContext appContext = sessionContext.getApplicationContext();
        OlapCacheManager cacheManager = appContext.getCacheManager();
        IOlapSessionCacheManager session = cacheManager.getSession(sessionId);
        if (session != null) {
            HttpSession httpSession = session.getHttpSession();
            if (httpSession != null) {
                // Runs before invalidation, so the authentication service is handed a session that
                // is still valid.
                logoutHttpSession(appContext, httpSession, sessionId);

                try {
                    httpSession.invalidate();
                } catch (RuntimeException ex) {
                    OlapLoggers.GENERAL.warn("[session] could not invalidate the session [" + sessionId + "]");
                    // When invalidation throws, the session-destroyed handling is called directly
                    // so that its cleanup still runs.
                    DorveFenServerSessionContext.onSessionDestroyed(httpSession);
                }
            } else {
                cacheManager.unregisterSession(session);
            }
        }
    }

    /**
     * A missing service skips the step, and any runtime failure in the lookup, cast or logout is
     * only logged, so the caller still goes on to invalidate.
     */
    private static void logoutHttpSession(DorveFenServerApplicationContext appContext, HttpSession session, String sessionId) {
        try {
            IOlapAuthenticationService service = (IOlapAuthenticationService) appContext.getServletContextAttribute("dorveFen.authenticationService");
            if (service != null) {
                service.logout(session);
            }
        } catch (RuntimeException ex) {
            OlapLoggers.GENERAL.warn("[session] could not logout the HTTP session [" + sessionId + "] [" + session.getId() + "]");
        }
    }

}
