/*
 * Unloads one named schema from the OLAP engine once the caller passes the schema-monitoring
 * permission check. It builds an OlapLoadSchemaHelper on the request's engine context, calls
 * unloadSchema, and replies with the same schema marked UNLOADED.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtUnloadSchemaQuery;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

public class GwtUnloadSchemaQueryHandler
    extends
    GwtAbstractOlapEngineQueryHandler<GwtUnloadSchemaQuery, GwtSchemaLifeCycleReply> {

  /**
   * Authorization depends only on the schema-monitoring permission; the request's schema is not
   * examined here.
   */
  @Override
  protected AssertProcessor createAssertRequestAuthorizedProcessor() {
    return new AssertProcessor<GwtUnloadSchemaQuery>() {
      @Override
      public void assertRequestAuthorized(DorveFenServerRequestContext requestContext,
                                          GwtUnloadSchemaQuery request,
                                          OlapRoleApplicationPermissions permissions)
          throws OlapRoleAuthorizationException {
        permissions.assertMonitoringSchemasEnabled();
      }
    };
  }

  @Override
  protected GwtSchemaLifeCycleReply handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext,
                                               GwtUnloadSchemaQuery serverRequest) {
    OlapEngineRequestContext olapEngineRequestContext = dorveFenServerRequestContext.getOlapEngineRequestContext();

    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(olapEngineRequestContext);
    // Both trailing numeric arguments are given as -1, and the helper interprets them.
    helper.unloadSchema(serverRequest.getSchema(), -1, -1);

    // The reply echoes the requested schema. It is reached only if unloadSchema returns without
    // throwing, so it reports UNLOADED only after the call completes.
    return new GwtSchemaLifeCycleReply(serverRequest.getSchema(), GwtSchemaLoadStatus.UNLOADED);
  }
}
