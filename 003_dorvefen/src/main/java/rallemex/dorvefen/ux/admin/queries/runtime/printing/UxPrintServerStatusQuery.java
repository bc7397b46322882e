package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the print server as a property/value table: whether it is set up and available,
 * whether it can be restarted and how many jobs it runs.
 */
public class UxPrintServerStatusQuery extends UxAdminQuery {

  protected UxPrintServerStatusQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    DorveFenPrintService service = queryContext.asServerRequestContext().getPrintService();
    List<UxTableRow> rows = new ArrayList<>();
    // Active and the setup error come from the query context, so they are shown even without a
    // print service.
    rows.add(UxTableRow.createAsPreValue("Active", String.valueOf(queryContext.isPrintServerActive())));
    // The Setup row appears only on error, styled as an error; a setup without error adds no row.
    if (queryContext.isPrintServerSetupOnError()) {
      rows.add(UxTableRow.createAsPreValue("Setup", "error").withStyle(UxStyleLevel.ERROR));
    }
    // Without a service the three rows below are left out rather than shown as false or zero.
    if (service != null) {
      rows.add(UxTableRow.createAsPreValue("Print on Server", String.valueOf(service.isPrintOnServerAvailable())));
      rows.add(UxTableRow.createAsPreValue("Restartable", String.valueOf(service.canRestart())));
      // Counts the same list of active jobs that the PrintJobs query shows.
      rows.add(UxTableRow.createAsPreValue("Jobs", String.valueOf(service.getAllSortedActiveJobs().size())));
    }
    UxTableHeaders header = UxTableHeaders.create(queryContext.getUxBabylonService(), "property", "value");
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.PrintServerStatus));
  }
}
