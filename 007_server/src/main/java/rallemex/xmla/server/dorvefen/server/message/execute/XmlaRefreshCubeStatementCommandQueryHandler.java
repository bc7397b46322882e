package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.message.execute.XmlaRefreshCubeStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

/**
 * The XmlaRefreshCubeStatementCommandQueryHandler class is responsible for processing
 * Execute requests to refresh a cube. It extends the XmlaManagementApiQueryHandler class;
 * the request requires no authorization check and performs no operation, returning an
 * empty response.
 */
public class XmlaRefreshCubeStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaRefreshCubeStatementCommandQuery> {
  /**
   * This override drops the parent's authorization check entirely, so any caller may send this
   * request. That is acceptable only while the command keeps doing nothing.
   */
  @Override
  protected void assertRequestAuthorized(XmlaQueryContext context, OlapRoleApplicationPermissions permissions, XmlaRefreshCubeStatementCommandQuery request) throws OlapRoleAuthorizationException {
    //  No check required here
  }

  /**
   * No refresh is performed. The request succeeds with an empty response so clients that send it
   * keep working.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context, XmlaRefreshCubeStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Nothing to do
    return new XmlaEmptyExecuteResponse(request.getSessionId(), request);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaRefreshCubeStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Nothing to do
    return new XmlaEmptyExecuteResponse(request.getSessionId(), request);
  }
}
