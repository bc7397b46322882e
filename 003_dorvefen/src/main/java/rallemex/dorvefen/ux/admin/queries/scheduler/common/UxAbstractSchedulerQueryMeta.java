package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Base of the metas of the scheduler queries.
 */
public abstract class UxAbstractSchedulerQueryMeta extends UxAdminQueryMeta {

  /**
   * Only passes the name up; each subclass adds its own permission check.
   */
  protected UxAbstractSchedulerQueryMeta(UxConsoleConstants.QueryName name) {
    super(name);
  }
}
