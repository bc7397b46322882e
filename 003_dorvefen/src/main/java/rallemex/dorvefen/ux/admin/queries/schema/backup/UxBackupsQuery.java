package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfoUI;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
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
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The backups of the schemas: one row per schema and backup, each opening its info.
 */
public class UxBackupsQuery extends UxAbstractSchemaQuery {

  protected UxBackupsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, tableOptions);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "schema", "backup", "backupStatus");

    UxTableRowSearcher searcher = new UxTableRowSearcher<M_BackupInfoUI>() {
      @Override
      public boolean isAccepting(M_BackupInfoUI row, String searchText) {
        // Free-text search matches schema, backup name and status.
        return isContaining(searchText, row.getSchema(), row.getName(), row.getStatus());
      }
    };

    List<M_BackupInfoUI> all = new ArrayList<>();
    // All backups are collected before searching and paging; the count after searching feeds the
    // default options.
    queryContext.getOlapEngineRequestContext().getOrCreateBackupManager().forEachBackupInfoUI(all::add);
    // No filter metas are given, so only free-text search applies, and the reply's table meta is
    // null to match.
    List<M_BackupInfoUI> backups = filter(tableOptions, searcher, null, all);
    // Defaults when the request gives none: first page, sorted by schema ascending.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "schema", UxTableSortType.asc, backups.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (M_BackupInfoUI backup : backups) {
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(backup.getSchema()));
      // The backup name cell opens that backup's info page, built by the same use case method the
      // BackupInfo query attaches, so links and bookmarks agree.
      cells.add(new UxTableCell(backup.getName(), UxBackupInfoQueryMeta.createUseCase(queryContext, backup.getSchema(), backup.getName())));
      cells.add(new UxTableCell(backup.getStatus()));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Backups));
  }
}
