package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadOfflineSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;

import java.io.File;

/**
 * Loads a schema from one of its offline snapshots (no data source is read).
 */
public class GwtLoadOfflineSchemaQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtLoadOfflineSchemaQuery, GwtSchemaLifeCycleReply> {

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtLoadOfflineSchemaQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtLoadOfflineSchemaQuery request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                // Loading an offline snapshot requires the monitoring-schemas permission.
                permissions.assertMonitoringSchemasEnabled();
            }
        };
    }

    @Override
    protected GwtSchemaLifeCycleReply handleImpl(DorveFenGwtServerRequestContext requestContext, GwtLoadOfflineSchemaQuery request) {
        // The client supplies both the schema file name and the snapshot. Offline mode READ takes
        // the schema from that snapshot rather than from a data source.
        final OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(new File(request.getSchemaFactoryFileName()), false, -1, -1, OlapEngineOfflineMode.READ, request.getOfflineSnapshot(), false);
        // Unlike the monitoring load, no factory is passed: only the params describe what to load.
        final OlapSchemaLifeCycleStatus status = new OlapLoadSchemaHelper(requestContext.getOlapEngineRequestContext()).loadSchema(params);
        return new GwtSchemaLifeCycleReply(status.getSchema(), createUiStatus(status.getLoadStatus()));
    }
}
