package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.common.utils.CdSystemUtils;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.message.execute.XmlaPerformGcStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

/**
 * The XmlaPerformGcStatementCommandQueryHandler is responsible for processing
 * Execute requests specifically for performing garbage collection operations
 * within the server context. It handles the necessary management API operations
 * to trigger garbage collection and generate appropriate XML responses.
 */
public class XmlaPerformGcStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaPerformGcStatementCommandQuery> {
  /**
   * The GC call runs synchronously on the request thread before the empty response is built.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context, XmlaPerformGcStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Trigger the GC
    CdSystemUtils.callGC();

    //  We send back nothing on success
    return new XmlaEmptyExecuteResponse(request.getSessionId(), request);
  }

  /**
   * Prepare does not trigger a GC, so a prepare request has no side effect.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaPerformGcStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Nothing particular to do for prepare
    return new XmlaEmptyExecuteResponse(request.getSessionId(), request);
  }
}
