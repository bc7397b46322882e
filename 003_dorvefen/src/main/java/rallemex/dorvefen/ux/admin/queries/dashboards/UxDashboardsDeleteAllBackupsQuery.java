package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.reporting.UxReportingHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Deletes every backup of the dashboards application.
 */
public class UxDashboardsDeleteAllBackupsQuery extends UxAdminQuery {

  /**
   * Takes only the request id: nothing in the request narrows which backups are deleted.
   */
  protected UxDashboardsDeleteAllBackupsQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The helper builds the whole reply, success or error.
    return UxReportingHelper.deleteAllDashboardsBackups(queryContext);
  }
}
