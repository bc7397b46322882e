package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsDashboardsVersion;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsQueryMeta;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The dashboards applications installed in the docs: the active one and the backups, each with
 * its version, path and the actions deleting or restoring it.
 */
public class UxDashboardsTableQuery extends UxAdminQuery {

  /**
   * May be null; it is passed unchanged to UxTable.create.
   */
  @Nullable
  private final UxTableOptions tableOptions;

  protected UxDashboardsTableQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    // Four headers; every row below must hold exactly four cells, in this order.
    UxTableHeaders header = UxTableHeaders.create(babylon, "version", "active", "path", "action");

    // The list is sorted in place below, so it must be mutable.
    List<OlapDocsDashboardsVersion> versions = queryContext.getDocsRepository().getInstalledDashboardsVersions(queryContext.createRepositoryContext(true));
    // active version first, then by version descending
    versions.sort((o1, o2) -> {
      // Negated so that active (true) sorts before inactive. Boolean.compare(true, false) is 1,
      // negated to -1.
      int cmp = -Boolean.compare(o1.active, o2.active);
      // Operands swapped for descending order: with versions 2 and 5 among backups, 5 comes first.
      return cmp != 0 ? cmp : o2.version.compareTo(o1.version);
    });

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapDocsDashboardsVersion version : versions) {
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(version.runtimeVersion.getVersionWithTimestamp()));
      cells.add(new UxTableCell(version.active ? babylon.translate("yesL") : babylon.translate("noL")));
      // The path cell links to the same entry in the web docs repository.
      cells.add(new UxTableCell(version.path, UxDocsQueryMeta.createUseCase(queryContext, UxDocsRepositoryType.WEB_DOCS, OlapPath.createFromSimplePath(version.path))));

      List<UxAction> actions = new ArrayList<>();
      // The keys "active" and "timestamp" must match what DashboardsDeleteQueryMeta.parseQuery
      // reads.
      UxUrl deleteUrl = UxDashboardsDeleteQueryMeta.DashboardsDelete.createQueryUrl()
          .addParam("active", String.valueOf(version.active))
          .addParam("timestamp", version.timestamp);
      UxAction delete = new UxActionBuilder(queryContext, UxDashboardsDeleteQueryMeta.DashboardsDelete).withUrl(deleteUrl).withOkCancel().build();
      // A null from build() means no delete action for this row; it is skipped.
      if (delete != null) {
        actions.add(delete);
      }
      // Restore only for a backup: the active one is already in use, and the restore query
      // requires a timestamp.
      if (!version.active && version.timestamp != null) {
        UxUrl restoreUrl = UxDashboardsRestoreBackupQueryMeta.DashboardsRestoreBackup.createQueryUrl().addParam("timestamp", version.timestamp);
        UxAction restore = new UxActionBuilder(queryContext, UxDashboardsRestoreBackupQueryMeta.DashboardsRestoreBackup).withUrl(restoreUrl).withOkCancel().build();
        if (restore != null) {
          actions.add(restore);
        }
      }
      // An empty text cell stands in when no action remains, keeping four cells per row.
      cells.add(!actions.isEmpty() ? new UxTableCell(null, null, null, null, null, actions) : new UxTableCell(""));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(tableOptions, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // Attaches the DashboardsTable use case to the reply.
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.DashboardsTable));
  }
}
