package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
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
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The loggers of the server with their level; those changed from the admin are highlighted.
 */
public class UxLoggersQuery extends UxAdminQuery {

  @Nullable
  private final UxTableOptions tableOptions;

  protected UxLoggersQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "logger", "loggerLevel");

    UxTableRowSearcher searcher = new UxTableRowSearcher<Logger>() {
      @Override
      public boolean isAccepting(Logger row, String searchText) {
        // The search matches the logger name only.
        return isContaining(searchText, row.getName());
      }
    };

    // Copied into a list for filter; the order is by name, from the TreeMap.
    List<Logger> loggers = filter(tableOptions, searcher, null, new ArrayList<>(UxLoggersHelper.getLoggers().values()));
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "logger", UxTableSortType.asc, loggers.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (Logger logger : loggers) {
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(logger.getName()));
      // The effective level is shown, so a logger with no level of its own shows the one it
      // inherits.
      cells.add(new UxTableCell(String.valueOf(logger.getEffectiveLevel())));
      // A logger stays marked until restoreLevels, even if set back by hand to its first level.
      rows.add(new UxTableRow(cells).withStyle(UxLoggersHelper.isChanged(logger.getName()) ? UxStyleLevel.WARNING : null));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Loggers));
  }
}
