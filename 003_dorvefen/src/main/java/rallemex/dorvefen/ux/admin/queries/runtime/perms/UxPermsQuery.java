package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorization.permissions.role.UxPermissionsDetails;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of one role in use as a property/value table: schemas, dashboards and documents
 * permissions, on the fly or not.
 */
public class UxPermsQuery extends UxAdminQuery {

  /**
   * Null when the request gave no roleName; executeQuery then answers PARAM_MISSING, and
   * attachUseCase still passes the null on.
   */
  @Nullable
  private final String roleName;

  protected UxPermsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String roleName) {
    super(meta, requestId);
    this.roleName = roleName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Null and empty both answer PARAM_MISSING before the permissions service is asked.
    if (roleName == null || CdStringUtils.isEmpty(roleName)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "roleName"));
    }
    OlapRolePermissions role = queryContext.getApplicationContext().getRolePermissionsService().getRolePermissions(roleName);
    // An unknown name is a wrong value rather than a missing one, so it gets
    // PARAM_UNEXPECTED_VALUE with the name given.
    if (role == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "roleName", roleName));
    }
    // The rows read their values through these details, which also give the last on-the-fly use as
    // text.
    UxPermissionsDetails details = new UxPermissionsDetails(role.getUUID(), role.getRoleName(), role.isOnTheFly(), role.getOnTheFlyUsed(),
        role.getSchemaPermsDefinitionForUX(), role.getDashboardsPermsDefinitionForUX(), role.getDocsPermsDefinitionForUX());

    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
    List<UxTableRow> rows = new ArrayList<>();
    // The rows keep this order in the table: role name and UUID, then the on-the-fly state, then
    // the three permission definitions.
    rows.add(UxTableRow.createAsPreValue("roleName", details.getRoleName()));
    rows.add(UxTableRow.createAsPreValue("uuid", details.getUUID()));
    // Only the yes/no is translated; the other values are shown as they come.
    rows.add(UxTableRow.createAsPreValue("onTheFly", details.isOnTheFly() ? babylon.translate("yesL") : babylon.translate("noL")));
    rows.add(UxTableRow.createAsPreValue("onTheFlyLastUsed", details.getOnTheFlyLastUsedS()));
    rows.add(UxTableRow.createAsPreValue("schemas", details.getSchemaPermsDefinition()));
    rows.add(UxTableRow.createAsPreValue("dashboards", details.getDashboardsPermsDefinition()));
    rows.add(UxTableRow.createAsPreValue("docs", details.getDocsPermsDefinition()));
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // roleName may be null here; the use case is built anyway, with "null" as its extra title.
    reply.withUseCase(UxPermsQueryMeta.createUseCase(queryContext, roleName));
  }
}
