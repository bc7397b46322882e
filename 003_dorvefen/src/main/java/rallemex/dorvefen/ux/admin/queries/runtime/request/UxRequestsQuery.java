package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The requests of the tenant of the user, the active ones first, then the completed ones kept in
 * the history.
 */
public class UxRequestsQuery extends UxAdminQuery {

  /**
   * Null when the call gave no table options; the defaults below then apply.
   */
  @Nullable
  private final UxTableOptions tableOptions;

  protected UxRequestsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon,
        "requestStart", "requestUser", "requestType", "requestSchema", "requestStatus");

    // Filters on user and schema, offered to the console with the table.
    UxFilterMetas filterMetas = new UxFilterMetas(
        new UxFilterMeta<>("user", babylon.translate("filterRequestUser"), DorveFenRequestStatus::getUserName),
        new UxFilterMeta<>("schema", babylon.translate("filterRequestSchema"), DorveFenRequestStatus::getSchema));

    // Free text search matches the user, type or schema of a request.
    UxTableRowSearcher searcher = new UxTableRowSearcher<DorveFenRequestStatus>() {
      @Override
      public boolean isAccepting(DorveFenRequestStatus row, String searchText) {
        return isContaining(searchText, row.getUserName(), row.getTypeName(), row.getSchema());
      }
    };

    DorveFenRequestStatusManager manager = queryContext.getRequestStatusManager();
    // Active requests come first, then the completed ones, before any sort is applied.
    List<DorveFenRequestStatus> all = new ArrayList<>(manager.getAllActiveRequestStatus());
    all.addAll(manager.getAllCompletedRequestStatus());
    List<DorveFenRequestStatus> requests = new ArrayList<>();
    for (DorveFenRequestStatus status : all) {
      // Only requests of the caller's tenant are kept, before search and filters run, so those
      // never see other tenants.
      if (UxCancelRequestQuery.isSameTenant(queryContext, status)) {
        requests.add(status);
      }
    }
    // The count given to the default options is taken after filtering, so it matches the rows
    // sent.
    requests = filter(tableOptions, searcher, filterMetas, requests);

    // Options not given by the call default to the first page, newest start first.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "requestStart", UxTableSortType.desc, requests.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (DorveFenRequestStatus request : requests) {
      rows.add(createRow(queryContext, request));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, filterMetas), table));
  }

  private static UxTableRow createRow(UxQueryContext context, DorveFenRequestStatus request) {
    UxBabylonService babylon = context.getUxBabylonService();
    List<UxTableCell> cells = new ArrayList<>();
    // The start cell keeps the date itself as its value beside the formatted text.
    cells.add(new UxTableCell(UxUtils.formatTimeServer(babylon, request.getStartDate())).withValue_(request.getStartDate()));
    cells.add(new UxTableCell(request.getUserName()));
    cells.add(new UxTableCell(request.getTypeName()));
    cells.add(new UxTableCell(request.getSchema()));
    cells.add(new UxTableCell(String.valueOf(request.getState().state)));
    // Errors win over activity: an active request with errors is shown in error style; a completed
    // one without errors has no style.
    UxStyleLevel style = request.hasErrors() ? UxStyleLevel.ERROR : (request.isActive() ? UxStyleLevel.INFO : null);
    return new UxTableRow(cells).withStyle(style);
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Requests));
  }
}
