package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.common.utils.CdSizeUtils;
import rallemex.dorvefen.embedded.DorveFenEngineHelper;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxDirectoryFiles;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStylePresentation;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The log files of the server with their size and date; each can be viewed and downloaded.
 */
public class UxLogFilesQuery extends UxAdminQuery {

  /**
   * Null when the request sends no table options; missing ones are filled with defaults in
   * executeQuery.
   */
  @Nullable
  private final UxTableOptions tableOptions;

  protected UxLogFilesQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "fileName", "fileSize", "fileLastModified");

    // The search matches the file name only; size and date are not searched.
    UxTableRowSearcher searcher = new UxTableRowSearcher<File>() {
      @Override
      public boolean isAccepting(File row, String searchText) {
        return isContaining(searchText, row.getName());
      }
    };

    File directory = new File(DorveFenEngineHelper.getLogDirectoryValue());
    // Filtering comes first so the row count given to the default options is that of the filtered
    // list.
    List<File> files = filter(tableOptions, searcher, null, UxDirectoryFiles.list(directory));
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "fileLastModified", UxTableSortType.desc, files.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (File file : files) {
      List<UxTableCell> cells = new ArrayList<>();
      // The name cell opens the LogFile view (content plus its download action), not a direct
      // download.
      UxAction download = new UxActionBuilder(queryContext, UxLogFileQueryMeta.LogFile)
          .withUrl(UxLogFileQueryMeta.LogFile.createQueryUrl().addParam("name", file.getName()))
          .build();
      cells.add(new UxTableCell(file.getName(), null, download, null, null, null));
      // The text is the size formatted for the locale, while the cell value keeps the raw length
      // in bytes.
      cells.add(new UxTableCell(CdSizeUtils.formatEx(babylon.getLocale(), file.length())).withStyle(UxStylePresentation.SIZE).withValue_(file.length()));
      // lastModified and length give 0 for a file gone since the listing, so such a row shows the
      // epoch and a zero size.
      Date modified = new Date(file.lastModified());
      cells.add(new UxTableCell(UxUtils.formatTimeServer(babylon, modified)).withValue_(modified));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.LogFiles));
  }
}
