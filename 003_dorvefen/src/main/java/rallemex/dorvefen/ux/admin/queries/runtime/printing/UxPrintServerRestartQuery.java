package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Restarts the print server when it can be (performed is false otherwise).
 */
public class UxPrintServerRestartQuery extends UxAdminQuery {

  protected UxPrintServerRestartQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    DorveFenPrintService service = queryContext.asServerRequestContext().getPrintService();
    // No service, or one that cannot restart, is not an error: the reply says the action was not
    // performed.
    if (service == null || !service.canRestart()) {
      return UxReply.actionSuccess(new UxActionPerformed(false));
    }
    OlapLoggers.UX_REQUEST.info("[UX] print server restart asked by [" + queryContext.getUserName() + "]");
    // shutdownNow comes first; if setUp then fails, the service stays shut down and the reply is
    // an error carrying the exception message.
    service.shutdownNow();
    try {
      service.setUp();
    } catch (CdException ex) {
      OlapLoggers.UX_REQUEST.error("[UX] print server restart error", ex);
      return UxReply.error(queryContext, CdError.create(UxErrorCode.ERROR_UNEXPECTED, ex.getMessage()));
    }
    return UxReply.actionSuccess(new UxActionPerformed(true));
  }
}
