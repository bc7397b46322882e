package rallemex.dorvefen.ux.admin.queries.runtime.sessions;

import rallemex.dorvefen.olap.eval.cache.IOlapSessionCacheManager;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Admin query that ends every server session but the one of the request, and replies with a plain
 * action success.
 */
public class UxSessionsLogoutQuery extends UxAdminQuery {

    protected UxSessionsLogoutQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        DorveFenServerSessionContext sessionContext = queryContext.getSessionContext();
        // The current session id is passed to the lookup; each session returned is ended through
        // the same path as a single logout.
        for (IOlapSessionCacheManager session : sessionContext.getApplicationContext().getCacheManager().getAllSessions(sessionContext.getSessionId())) {
            UxSessionLogoutQuery.logout(sessionContext, session.getUUID());
        }
        // Replies with a plain success once the loop ends; nothing is reported per session.
        return UxReply.actionSuccess();
    }
}
