package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Sets up the home directory of a tenant (optionally anew), or repairs it; only the server root
 * (a user of no tenant) may do it.
 */
public class UxTenantHomeDirectoryQuery extends UxAdminQuery {

  private final boolean repair;
  @Nullable
  private final String uuid;
  /**
   * Its meaning depends on repair, as the constructor describes.
   */
  private final boolean option;

  /**
   * option: delete the existing home when setting up, install the dashboards application when
   * repairing.
   */
  protected UxTenantHomeDirectoryQuery(UxQueryMeta meta, OlapRequestId requestId, boolean repair, @Nullable String uuid, boolean option) {
    super(meta, requestId);
    this.repair = repair;
    this.uuid = uuid;
    this.option = option;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapTenantManager manager = queryContext.getTenantManager();
    // A null UUID is treated as an unknown tenant, and the error shows it as "null".
    OlapTenantDefinition tenant = uuid != null ? manager.getTenantDefinitionByUUID(uuid) : null;
    if (tenant == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.TENANT_UNKNOWN, new Serializable[]{String.valueOf(uuid)}));
    }
    try {
      // The manager's answer is sent back as whether the action was performed.
      boolean done = repair
          ? manager.repairTenantHomeDirectory(queryContext.getResolvedDirectories(), tenant, option)
          : manager.setupTenantHomeDirectory(queryContext.getResolvedDirectories(), tenant, option);
      return UxReply.actionSuccess(new UxActionPerformed(done));
    } catch (OlapDirectoriesResolvedNotSuperAdminException ex) {
      OlapLoggers.UX_REQUEST.error("[UX] tenant [" + tenant.getName() + "] home directory", ex);
      return UxReply.error(queryContext, CdError.create(UxErrorCode.NOT_AUTHORIZED, ex.getMessage()));
    }
  }
}
