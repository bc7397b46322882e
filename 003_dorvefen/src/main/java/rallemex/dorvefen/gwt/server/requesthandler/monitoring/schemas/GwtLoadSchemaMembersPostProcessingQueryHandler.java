package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.strings.GwtString;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaMembersPostProcessingQuery;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaMembersPostProcessingHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

/**
 * Runs the post-processing of the members of a loaded schema (once per load).
 */
public class GwtLoadSchemaMembersPostProcessingQueryHandler extends GwtAbstractQueryHandler<GwtLoadSchemaMembersPostProcessingQuery, GwtInfo> {

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, Object request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
            }
        };
    }

    @Override
    protected GwtInfo handleImpl(DorveFenGwtServerRequestContext requestContext, GwtLoadSchemaMembersPostProcessingQuery serverRequest) {
        final OlapEngineRequestContext engineRequestContext = requestContext.getOlapEngineRequestContext();
        final String schemaName = serverRequest.getSchema();
        // Same guard as the MDX result cache post-processing: a cancelled request or no schema
        // name replies "done:nothing".
        if (requestContext.isCancelling() || schemaName == null) {
            return new GwtString("done:nothing", "done:nothing");
        }
        // No exception is caught here, so a failure of the helper reaches the caller instead of a
        // "done" reply.
        new OlapLoadSchemaMembersPostProcessingHelper().execute(engineRequestContext, schemaName);
        return new GwtString("done", "done");
    }
}
