package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Gives back to the loggers changed from the admin the level they had; the info is their count.
 */
public class UxRestoreLogLevelsQuery extends UxAdminQuery {

  protected UxRestoreLogLevelsQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Every changed logger is restored in one call; zero makes the performed flag false.
    int count = UxLoggersHelper.restoreLevels();
    return UxReply.actionSuccess(new UxActionPerformed(count > 0, count));
  }
}
