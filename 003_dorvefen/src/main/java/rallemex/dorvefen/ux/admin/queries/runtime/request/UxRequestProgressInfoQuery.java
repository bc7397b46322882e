package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * The progress of a request of the session of the user (the console polls it while waiting):
 * whether it is still active, its state and its progress text. Unknown requests give no info.
 */
public class UxRequestProgressInfoQuery extends UxAdminQuery {

  /**
   * Null when the uuid parameter was not given, which is answered like an unknown request.
   */
  @Nullable
  private final String uuid;

  protected UxRequestProgressInfoQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // No lookup is made without a uuid.
    DorveFenRequestStatus request = uuid != null ? queryContext.getRequestStatusManager().getRequestStatus(uuid) : null;
    // A request of another session gets the same reply as an unknown one, so this query never
    // reveals that a request exists outside the caller's session.
    if (request == null || !request.getSessionUUID().equals(queryContext.getSessionContext().getSessionId())) {
      // Not found is still an action success, with active false and no state or progress, so the
      // polling console stops on a normal reply rather than an error.
      return UxReply.actionSuccess(new ProgressInfo(uuid, false, null, null));
    }
    // The state is sent as text; String.valueOf turns a null state value into "null" rather than
    // failing.
    return UxReply.actionSuccess(new ProgressInfo(uuid, request.isActive(), String.valueOf(request.getState().state), request.getProgress()));
  }

  @SuppressWarnings("unused")
  static class ProgressInfo extends UxActionResult {
    @Nullable
    private final String uuid;
    private final boolean active;
    @Nullable
    private final String state;
    @Nullable
    private final String progress;

    ProgressInfo(@Nullable String uuid, boolean active, @Nullable String state, @Nullable String progress) {
      this.uuid = uuid;
      this.active = active;
      this.state = state;
      this.progress = progress;
    }
  }
}
