package rallemex.dorvefen.ux.console.queries.logout;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Ends the session of the user. Accepted while the server runs without a licence, so the user can
 * still leave.
 */
public class UxLogoutQuery extends UxConsoleQuery {

  protected UxLogoutQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected boolean isAcceptedForMissing() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // This works only for requests that came in over HTTP.
    HttpServletRequest httpRequest = queryContext.asServerRequestContext().getRequest().getHttpRequest();
    // A failed container logout is only logged: the session is invalidated anyway.
    try {
      httpRequest.logout();
    } catch (ServletException ex) {
      OlapLoggers.UX_REQUEST.error("[UX] HTTP request logout error", ex);
    }
    // Passing false avoids creating a session just to invalidate it. The result is null when the
    // request has none.
    HttpSession session = httpRequest.getSession(false);
    if (session != null) {
      session.invalidate();
    }
    return UxReply.actionSuccess();
  }
}
