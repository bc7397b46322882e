package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorization.permissions.role.UxPermissions;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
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
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of the roles in use (those of the roles definitions and those created on the
 * fly): role, on the fly or not, last use; the permissions of a role created on the fly can be
 * dropped.
 */
public class UxAllPermsQuery extends UxAdminQuery {

  @Nullable
  private final UxTableOptions tableOptions;

  protected UxAllPermsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "permsRole", "permsOnTheFly", "permsLastUsed", "permsUUID");

    // The search matches the role name only.
    UxTableRowSearcher searcher = new UxTableRowSearcher<UxPermissions>() {
      @Override
      public boolean isAccepting(UxPermissions row, String searchText) {
        return isContaining(searchText, row.getRoleName());
      }
    };

    List<UxPermissions> all = new ArrayList<>();
    // Each role is copied into a UxPermissions row before filtering and sorting.
    for (OlapRolePermissions role : queryContext.getApplicationContext().getRolePermissionsService().getAllRolePermissions()) {
      all.add(new UxPermissions(role.getUUID(), role.getRoleName(), role.isOnTheFly(), role.getOnTheFlyUsed()));
    }
    // Filtering comes first so the row count given to the default options is that of the filtered
    // list.
    List<UxPermissions> perms = filter(tableOptions, searcher, null, all);
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "permsRole", UxTableSortType.asc, perms.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (UxPermissions perm : perms) {
      // Only roles created on the fly get a delete action; roles of the definitions cannot be
      // dropped from here.
      UxAction delete = perm.isOnTheFly() ? UxDeletePermsQueryMeta.createAction(queryContext, perm.getRoleName()) : null;
      List<UxTableCell> cells = new ArrayList<>();
      // The role cell opens the Perms use case of that role; its action list is null, not empty,
      // when there is no delete.
      cells.add(new UxTableCell(perm.getRoleName(), UxPermsQueryMeta.createUseCase(queryContext, perm.getRoleName()), null, null, null,
          delete != null ? Collections.singletonList(delete) : null));
      cells.add(new UxTableCell(perm.isOnTheFly() ? babylon.translate("yesL") : babylon.translate("noL")));
      cells.add(new UxTableCell(perm.getLastUsedS()));
      cells.add(new UxTableCell(perm.getUUID()));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Perms));
  }
}
