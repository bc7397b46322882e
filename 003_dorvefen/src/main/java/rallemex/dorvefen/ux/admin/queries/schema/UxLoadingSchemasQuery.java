package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas being loaded in the tenant of the user: schema, user, start and progress.
 */
public class UxLoadingSchemasQuery extends UxAbstractSchemaQuery {

  protected UxLoadingSchemasQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, tableOptions);
  }

  @Override
  public boolean isLoadMonitoring() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "schema", "requestUser", "requestStart", "requestProgress");

    // Only the active loading requests of the user's tenant are listed. Loads of other tenants are
    // not shown.
    List<DorveFenRequestStatus> loading = queryContext.getRequestStatusManager().getAllActiveLoadingSchemaRequestStatus(queryContext.getUserTenant());
    // The defaults fill what the client left out: first page, latest start first (requestStart
    // descending), with loading.size() as the count. Only the count is needed, so this runs before
    // the rows are built.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "requestStart", UxTableSortType.desc, loading.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (DorveFenRequestStatus request : loading) {
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(request.getSchema()));
      cells.add(new UxTableCell(request.getUserName()));
      // Shows the formatted server time but keeps the raw start date as the cell value.
      cells.add(new UxTableCell(UxUtils.formatTimeServer(babylon, request.getStartDate())).withValue_(request.getStartDate()));
      cells.add(new UxTableCell(request.getProgress()));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // The payload is built without use cases (null). The LoadingSchemas use case is attached to
    // the reply here.
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.LoadingSchemas));
  }
}
