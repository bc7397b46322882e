package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Base of the metas of the alerts queries: they need the alerts to be enabled for the role.
 */
public abstract class UxAbstractAlertsScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

  /**
   * Subclasses pass their query name; each meta is a single static instance.
   */
  protected UxAbstractAlertsScheduleQueryMeta(UxConsoleConstants.QueryName name) {
    super(name);
  }

  /**
   * Replaces the inherited check and never calls super.isAuthorized, so only the alerts permission
   * decides.
   */
  @Override
  public boolean isAuthorized(UxQueryContext context) {
    OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
    return perms.isAlertEnabled();
  }
}
