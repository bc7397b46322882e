package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.reporting.UxReportingHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Installs the dashboards application shipped with the server (kit).
 */
public class UxDashboardsInstallVersionQuery extends UxAdminQuery {

  /**
   * Takes no version parameter: what gets installed is what the kit ships.
   */
  protected UxDashboardsInstallVersionQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The helper builds the whole reply, success or error.
    return UxReportingHelper.installDashboardsFromKit(queryContext);
  }
}
