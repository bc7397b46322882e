package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a request (active or kept in the history) as a property/value table: type, user,
 * schema, times, progress, details and errors. Used too by the console to follow its requests.
 */
public class UxRequestQuery extends UxAdminQuery {

  /**
   * Null when the uuid parameter was not given; the reply is then the unknown request error.
   */
  @Nullable
  private final String uuid;

  protected UxRequestQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  /**
   * Not monitored, so looking at a request does not itself show up as one.
   */
  @Override
  public boolean isMonitored() {
    return false;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // No lookup is made without a uuid.
    DorveFenRequestStatus request = uuid != null ? queryContext.getRequestStatusManager().getRequestStatus(uuid) : null;
    // Unknown and not visible give the same error, so the reply never tells whether a request of
    // another session or tenant exists.
    if (request == null || !isVisible(queryContext, request)) {
      // With no uuid the error text is "null", from String.valueOf.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.REQUEST_UNKNOWN, String.valueOf(uuid)));
    }

    UxBabylonService babylon = queryContext.getUxBabylonService();
    // The rows are fixed properties first, then the request's details, then one row per error.
    UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
    List<UxTableRow> rows = new ArrayList<>();
    rows.add(UxTableRow.createAsPreValue("UUID", request.getRequestUUID()));
    rows.add(UxTableRow.createAsPreValue("Type", request.getTypeName()));
    rows.add(UxTableRow.createAsPreValue("User", request.getUserName()));
    rows.add(UxTableRow.createAsPreValue("Schema", request.getSchema()));
    rows.add(UxTableRow.createAsPreValue("Start", UxUtils.formatTimeServer(babylon, request.getStartDate())));
    rows.add(UxTableRow.createAsPreValue("End", UxUtils.formatTimeServer(babylon, request.getEndDate())));
    // The state is shown as text; a null state value shows as "null".
    rows.add(UxTableRow.createAsPreValue("State", String.valueOf(request.getState().state)));
    rows.add(UxTableRow.createAsPreValue("Progress", request.getProgress()));
    // Details are added in the map's iteration order, after the fixed rows.
    for (Map.Entry<String, String> detail : request.getDetails().entrySet()) {
      rows.add(UxTableRow.createAsPreValue(detail.getKey(), detail.getValue()));
    }
    for (OlapContextualError error : request.getErrors()) {
      // Each error is rendered as a message with the server's text service and shown in error
      // style.
      rows.add(UxTableRow.createAsPreValue("Error", error.asMessage(queryContext.getOlapBabylonService())).withStyle(UxStyleLevel.ERROR));
    }

    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  /**
   * A user follows the requests of its session; monitoring the requests shows those of the tenant.
   */
  static boolean isVisible(UxQueryContext queryContext, DorveFenRequestStatus request) {
    // The caller's own session always sees its requests, whatever its permissions.
    if (request.getSessionUUID().equals(queryContext.getSessionContext().getSessionId())) {
      return true;
    }
    // Other requests need both the request monitoring permission and the same tenant; neither is
    // enough alone.
    return queryContext.getApplicationPermissions().isMonitoringRequestsEnabled() && UxCancelRequestQuery.isSameTenant(queryContext, request);
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Request));
  }
}
