package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.reporting.UxReportingHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes the active dashboards application, or the backup of that timestamp.
 */
public class UxDashboardsDeleteQuery extends UxAdminQuery {

  /**
   * True when the entry to delete is the active application rather than a backup.
   */
  private final boolean active;
  /**
   * May be null; it is forwarded unchanged together with active.
   */
  @Nullable
  private final String timestamp;

  protected UxDashboardsDeleteQuery(UxQueryMeta meta, OlapRequestId requestId, boolean active, @Nullable String timestamp) {
    super(meta, requestId);
    this.active = active;
    this.timestamp = timestamp;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    return UxReportingHelper.deleteDashboards(queryContext, active, timestamp);
  }
}
