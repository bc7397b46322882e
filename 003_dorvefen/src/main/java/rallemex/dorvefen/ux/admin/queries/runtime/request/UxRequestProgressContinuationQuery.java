package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionStatus;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * What follows a request whose progress was followed: its progress while it runs, then how it
 * ended (done, cancelled or failed).
 */
public class UxRequestProgressContinuationQuery extends UxAdminQuery {

  @Nullable
  private final String uuid;

  protected UxRequestProgressContinuationQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    DorveFenRequestStatus request = uuid != null ? queryContext.getRequestStatusManager().getRequestStatus(uuid) : null;
    // Same visibility check as the other request queries, so a request the user may not see reads
    // as unknown.
    if (request == null || !UxRequestQuery.isVisible(queryContext, request)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.REQUEST_UNKNOWN, String.valueOf(uuid)));
    }
    if (request.isActive()) {
      // While the request is active the reply carries its progress instead of a final status.
      return UxReply.actionSuccess(new UxRequestProgressInfoQuery.ProgressInfo(uuid, true, null, request.getProgress()));
    }
    // The switch has no default, so every state must be mapped; a state added to the enum would
    // stop this from compiling.
    return UxReply.actionStatus(switch (request.getState().state) {
      case COMPLETED -> UxActionStatus.DONE;
      case CANCELLED -> UxActionStatus.CANCELLED;
      case ON_ERROR -> UxActionStatus.FAILED;
    });
  }
}
