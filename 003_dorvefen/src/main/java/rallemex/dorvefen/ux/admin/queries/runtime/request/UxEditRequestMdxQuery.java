package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionContinuation;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;

import org.jetbrains.annotations.Nullable;

/**
 * Opens an MDX statement of a request (a detail "[schema] statement" of the request) in the MDX
 * console to edit it.
 */
public class UxEditRequestMdxQuery extends UxAdminQuery {

  @Nullable
  private final String uuid;
  private final String name;

  protected UxEditRequestMdxQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid, String name) {
    super(meta, requestId);
    this.uuid = uuid;
    this.name = name;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A null uuid, an unknown request and one the user may not see all answer the same
    // REQUEST_UNKNOWN.
    DorveFenRequestStatus request = uuid != null ? queryContext.getRequestStatusManager().getRequestStatus(uuid) : null;
    if (request == null || !UxRequestQuery.isVisible(queryContext, request)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.REQUEST_UNKNOWN, String.valueOf(uuid)));
    }
    // name defaults to "MDX" in the meta; a name absent from the details is a wrong value, not an
    // unknown request.
    String detail = request.getDetails().get(name);
    if (detail == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "name", name));
    }
    // as written by OlapEngineRequestContext.onMdxDetailAdded: "[schema] statement"
    int end = detail.startsWith("[") ? detail.indexOf("] ") : -1;
    // Since the detail starts with "[", end is never 0, so end > 0 means the "] " was found. For
    // "[Sales] SELECT" end is 6: schema "Sales", MDX from index 8, "SELECT". Without the prefix
    // the whole detail is the MDX and the schema is taken from the request.
    String schemaName = end > 0 ? detail.substring(1, end) : request.getSchema();
    String mdx = end > 0 ? detail.substring(end + 2) : detail;
    // The MDX console is opened with the schema name and the statement as the result.
    return UxReply.actionSuccess(new RequestMdx(schemaName, mdx),
        new UxActionContinuation(UxActionContinuationKind.OPEN_INTERNAL, UxUrlConstants.APP_URL_MDX));
  }

  @SuppressWarnings("unused")
  static class RequestMdx extends UxActionResult {
    /**
     * Taken from the request when the detail has no "[schema] " prefix.
     */
    @Nullable
    private final String schemaName;
    private final String mdx;

    RequestMdx(@Nullable String schemaName, String mdx) {
      this.schemaName = schemaName;
      this.mdx = mdx;
    }
  }
}
