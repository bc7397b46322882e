package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Asks the JVM for a garbage collection (e.g. before reading the memory of the server status).
 */
public class UxPerformGcQuery extends UxAdminQuery {

  protected UxPerformGcQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The caller is logged before the collection, so the request shows up even if the call takes
    // long.
    OlapLoggers.UX_REQUEST.info("[UX] garbage collection asked by [" + queryContext.getUserName() + "]");
    // Only a request to the JVM, which may ignore it.
    System.gc();
    // Success means the request was made, not that memory was freed.
    return UxReply.actionSuccess();
  }
}
