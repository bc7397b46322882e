package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.reporting.UxReportingHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Makes the backup of the dashboards application of that timestamp the active one.
 */
public class UxDashboardsRestoreBackupQuery extends UxAdminQuery {

  /**
   * Always set from a required parameter. The table offers restore only for backups that have a
   * timestamp.
   */
  private final String timestamp;

  protected UxDashboardsRestoreBackupQuery(UxQueryMeta meta, OlapRequestId requestId, String timestamp) {
    super(meta, requestId);
    this.timestamp = timestamp;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The helper builds the whole reply, success or error.
    return UxReportingHelper.restoreDashboardsTo(queryContext, timestamp);
  }
}
