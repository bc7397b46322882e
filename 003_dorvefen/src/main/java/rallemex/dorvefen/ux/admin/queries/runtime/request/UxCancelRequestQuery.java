package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Cancels an active request: any request of the tenant (monitoring), or with ownSessionOnly only
 * a request of the session of the user. Performed is false when no such request is active.
 */
public class UxCancelRequestQuery extends UxAdminQuery {

  @Nullable
  private final String uuid;
  private final boolean ownSessionOnly;

  protected UxCancelRequestQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid, boolean ownSessionOnly) {
    super(meta, requestId);
    this.uuid = uuid;
    this.ownSessionOnly = ownSessionOnly;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // An empty uuid answers performed false, like an unknown request, rather than an error.
    if (CdStringUtils.isEmpty(uuid)) {
      return UxReply.actionSuccess(new UxActionPerformed(false));
    }
    DorveFenRequestStatusManager manager = queryContext.getRequestStatusManager();
    DorveFenRequestStatus status = manager.getRequestStatus(uuid);
    // Unknown, finished and not cancellable requests all get the same reply, so it does not tell
    // which of them it was.
    if (status == null || !status.isActive() || !isCancellable(queryContext, status)) {
      return UxReply.actionSuccess(new UxActionPerformed(false));
    }
    // Performed follows the manager: false when it reports that the cancel did not take.
    return UxReply.actionSuccess(new UxActionPerformed(manager.cancelRequest(uuid)));
  }

  private boolean isCancellable(UxQueryContext queryContext, DorveFenRequestStatus status) {
    if (ownSessionOnly) {
      // Only the session is compared on this path; the tenant is not checked.
      return status.getSessionUUID().equals(queryContext.getSessionContext().getSessionId());
    }
    return isSameTenant(queryContext, status);
  }

  /**
   * Package-private for UxCancelAllRequestsQuery. Tenants are compared by name; a missing tenant
   * counts as null, so a user without a tenant matches only requests without one.
   */
  static boolean isSameTenant(UxQueryContext queryContext, DorveFenRequestStatus status) {
    String tenant = queryContext.getUserTenant() != null ? queryContext.getUserTenant().getName() : null;
    String statusTenant = status.getTenant() != null ? status.getTenant().getName() : null;
    return Objects.equals(tenant, statusTenant);
  }
}
