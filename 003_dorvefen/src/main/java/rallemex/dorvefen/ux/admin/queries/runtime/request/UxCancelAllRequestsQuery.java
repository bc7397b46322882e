package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Cancels every active request of the tenant of the user but this one; the info is the count of
 * requests cancelled.
 */
public class UxCancelAllRequestsQuery extends UxAdminQuery {

  protected UxCancelAllRequestsQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    DorveFenRequestStatusManager manager = queryContext.getRequestStatusManager();
    // Compared with each request UUID so that the request running this query is left out of the
    // cancel.
    String self = getRequestId().getClientUUID();
    int count = 0;
    for (DorveFenRequestStatus status : manager.getAllActiveRequestStatus()) {
      if (!status.getRequestUUID().equals(self) && UxCancelRequestQuery.isSameTenant(queryContext, status)) {
        // Only the cancels the manager reports as done are counted; performed is true when at
        // least one was.
        if (manager.cancelRequest(status.getRequestUUID())) {
          count++;
        }
      }
    }
    return UxReply.actionSuccess(new UxActionPerformed(count > 0, count));
  }
}
