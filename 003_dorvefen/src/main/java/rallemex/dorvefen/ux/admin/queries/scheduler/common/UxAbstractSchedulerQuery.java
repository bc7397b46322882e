package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;

/**
 * Base of the admin queries on the schedulers (alerts, schema schedules, cron checks).
 */
public abstract class UxAbstractSchedulerQuery extends UxAdminQuery {

  /**
   * Adds nothing to UxAdminQuery; it only gives the scheduler queries a common base type.
   */
  protected UxAbstractSchedulerQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }
}
