package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobStatus;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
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
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The jobs the print server is running: user, start and the request they print for.
 */
public class UxPrintJobsQuery extends UxAdminQuery {

  /**
   * Null when the request gave no table options; the defaults built in executeQuery fill whatever
   * is missing.
   */
  @Nullable
  private final UxTableOptions tableOptions;

  protected UxPrintJobsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "printJob", "requestUser", "requestStart", "request");

    DorveFenPrintService service = queryContext.asServerRequestContext().getPrintService();
    // No print service gives an empty table rather than an error.
    List<DorveFenPrintJobStatus> jobs = service != null ? service.getAllSortedActiveJobs() : new ArrayList<>();
    // Options from the request win; the defaults only fill what is missing: first page, sorted by
    // requestStart descending, with the job count.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "requestStart", UxTableSortType.desc, jobs.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (DorveFenPrintJobStatus job : jobs) {
      // getStartTimeMS is in epoch milliseconds, as Date takes it.
      Date start = new Date(job.getStartTimeMS());
      List<UxTableCell> cells = new ArrayList<>();
      // Cells must follow the header order: printJob, requestUser, requestStart, request.
      cells.add(new UxTableCell(job.getUuid()));
      cells.add(new UxTableCell(job.getPrincipal().getName()));
      // The cell shows the start formatted for the server and keeps the Date itself as its value.
      cells.add(new UxTableCell(UxUtils.formatTimeServer(babylon, start)).withValue_(start));
      cells.add(new UxTableCell(job.getRequestUUID()));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    // No use cases go with this table, hence null.
    return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.PrintJobs));
  }
}
