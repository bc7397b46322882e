/*
 * Loads a schema from the factory file named in a monitoring request, once the caller's role has
 * schemas monitoring enabled. handleImpl wraps the name in a File and builds load parameters that
 * carry the request's keep-MDX-result-cache flag. It runs the load helper and turns the resulting
 * status into a reply holding the schema and a UI status.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.File;

public class GwtLoadSchemaQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtLoadSchemaQuery, GwtSchemaLifeCycleReply> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtLoadSchemaQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext dorveFenServerRequestContext, GwtLoadSchemaQuery serverRequest, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                // This is the only check. If it fails, the failure surfaces as the declared
                // OlapRoleAuthorizationException.
                permissions.assertMonitoringSchemasEnabled();
            }        };
    }

    @Override
    protected GwtSchemaLifeCycleReply handleImpl(DorveFenGwtServerRequestContext requestContext, GwtLoadSchemaQuery request) {

        // extract
        final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
        // The name is not checked for null here; new File(null) would throw NullPointerException
        // before any load starts.
        final String schemaFactoryFileName = request.getSchemaFactoryFileName();
        final boolean keepMdxResultCache = request.isKeepMdxResultCache();

        // execute
        final OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(new File(schemaFactoryFileName), false, -1, -1, OlapEngineOfflineMode.OFF, null, false, keepMdxResultCache);
        final OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(olapEngineRequestContext);
        final OlapSchemaLifeCycleStatus status = helper.loadSchema(params);

        // return
        return new GwtSchemaLifeCycleReply(status.getSchema(), createUiStatus(status.getLoadStatus()));
    }
}
