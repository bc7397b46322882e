package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.olap.util.OlapOOM;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Clears the out-of-memory flag, so the replies no longer carry the out-of-memory notice.
 */
public class UxResetOomQuery extends UxAdminQuery {

  protected UxResetOomQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Only the flag is reset; the reply is a success either way.
    OlapOOM.reset();
    return UxReply.actionSuccess();
  }
}
