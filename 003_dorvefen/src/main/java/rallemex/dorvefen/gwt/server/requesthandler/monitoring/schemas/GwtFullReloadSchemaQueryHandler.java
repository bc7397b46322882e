package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtFullReloadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

import java.io.File;

/**
 * Reloads a schema from scratch: the load is not an incremental one, even when the schema has
 * incremental load activated (it is unloaded first).
 */
public class GwtFullReloadSchemaQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtFullReloadSchemaQuery, GwtSchemaLifeCycleReply> {

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtFullReloadSchemaQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtFullReloadSchemaQuery request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                // Needs the monitoring-schemas application permission; nothing else about the
                // request is checked.
                permissions.assertMonitoringSchemasEnabled();
            }
        };
    }

    @Override
    protected GwtSchemaLifeCycleReply handleImpl(DorveFenGwtServerRequestContext requestContext, GwtFullReloadSchemaQuery request) {
        final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
        final File factoryFile = new File(request.getFactoryAbsFilePath());
        final OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(olapEngineRequestContext);
        // The schema name comes from the factory file, so the schema it defines is the one
        // unloaded.
        final String schemaName = olapEngineRequestContext.getOlapEngineComponent().unmarshallXmlFactory(olapEngineRequestContext.asRuntimeContext(), factoryFile).getSchemaName();
        // Unloading first makes the following load a full one, even for a schema with incremental
        // load.
        helper.unloadSchema(schemaName, -1, -1);
        // Every load setting is fixed here except keeping the MDX result cache, which comes from
        // the request.
        final OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(factoryFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false, request.isKeepMdxResultCache());
        final OlapSchemaLifeCycleStatus status = helper.loadSchema(params);
        // The reply reports the status of the load, not of the unload.
        return new GwtSchemaLifeCycleReply(status.getSchema(), createUiStatus(status.getLoadStatus()));
    }
}
