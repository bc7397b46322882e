package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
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
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The roles of the server (tenant): name, description and whether they give full control.
 */
public class UxRolesQuery extends UxAdminQuery {

  @Nullable
  private final UxTableOptions tableOptions;

  protected UxRolesQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "roleName", "roleDescription", "roleFullControl");

    // The search looks at name and description only, not at the full-control column.
    UxTableRowSearcher searcher = new UxTableRowSearcher<OlapRoleDefinition>() {
      @Override
      public boolean isAccepting(OlapRoleDefinition row, String searchText) {
        return isContaining(searchText, row.getName(), row.getDescription());
      }
    };

    // Filtering runs on a copy of the loaded definitions.
    List<OlapRoleDefinition> roles = filter(tableOptions, searcher, null, new ArrayList<>(UxRolesHelper.getRoleDefinitions(queryContext)));
    // Options absent from the request fall back to the first page sorted by name ascending. The
    // row count is taken after filtering.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "roleName", UxTableSortType.asc, roles.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapRoleDefinition role : roles) {
      List<UxTableCell> cells = new ArrayList<>();
      // Cells must follow the header order: name, description, full control.
      cells.add(new UxTableCell(role.getName()));
      cells.add(new UxTableCell(role.getDescription()));
      // Full control is shown as translated yes/no text, not as a boolean.
      cells.add(new UxTableCell(role.isFullControl() ? babylon.translate("yesL") : babylon.translate("noL")));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Roles));
  }
}
