package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantUtils;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A tenant as a property/value table: name, directory and home directory (flagged when missing).
 */
public class UxTenantQuery extends UxAdminQuery {

  @Nullable
  private final String uuid;
  /**
   * Kept after executeQuery so attachUseCase can build the use case. It stays null when the tenant
   * is unknown.
   */
  @Nullable
  private OlapTenantDefinition tenant;

  protected UxTenantQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // With no UUID in the request the lookup is skipped and the tenant is reported unknown.
    tenant = uuid != null ? queryContext.getTenantManager().getTenantDefinitionByUUID(uuid) : null;
    if (tenant == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.TENANT_UNKNOWN, new Serializable[]{String.valueOf(uuid)}));
    }

    UxTableHeaders header = UxTableHeaders.create(queryContext.getUxBabylonService(), "property", "value");
    List<UxTableRow> rows = new ArrayList<>();
    rows.add(UxTableRow.createAsPreValue("UUID", tenant.getUUID()));
    rows.add(UxTableRow.createAsPreValue("Name", tenant.getName()));
    rows.add(UxTableRow.createAsPreValue("Directory", tenant.getDirectory()));
    // The home path is listed even when it does not exist. When it is not a directory, the row
    // gets the error style.
    File home = OlapTenantUtils.getHomeDirectoryForUX(queryContext.getResolvedDirectories(), tenant);
    rows.add(UxTableRow.createAsPreValue("Home", home.getPath()).withStyle(home.isDirectory() ? null : UxStyleLevel.ERROR));

    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // No use case is attached when the tenant was not found.
    if (tenant != null) {
      reply.withUseCase(UxTenantQueryMeta.createUseCase(queryContext, tenant.getUUID(), tenant.getName()));
    }
  }
}
