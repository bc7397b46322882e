package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Base of the metas of the schema queries: they need the monitoring of the schemas.
 */
public abstract class UxAbstractSchemaQueryMeta extends UxAdminQueryMeta {

  protected UxAbstractSchemaQueryMeta(UxConsoleConstants.QueryName name) {
    super(name);
  }

  @Override
  public boolean isAuthorized(UxQueryContext context) {
    OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
    // Both the base admin check and the schema monitoring permission must pass. Every schema meta
    // here inherits this, including those that delete or save files.
    return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
  }
}
