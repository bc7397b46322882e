/*
 * Restores a schema from a backup at the requested timestamp, for the monitoring UI. Authorization
 * needs both schemas monitoring and a backup license; the license failure is an application
 * exception keyed on the backup feature. handleImpl then checks that the request names a schema
 * and a factory file, and builds restore parameters that include cluster membership, the timestamp
 * and the mode. It runs the restore helper once, and the reply is named after the requested
 * schema, not a schema taken from the status.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtRestoreSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineRestoreSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapRestoreSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.File;

public class GwtRestoreSchemaQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtRestoreSchemaQuery, GwtSchemaLifeCycleReply> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtRestoreSchemaQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext dorveFenServerRequestContext, GwtRestoreSchemaQuery request,
                                                OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                // The monitoring check runs first, so a caller lacking both rights gets the
                // monitoring failure rather than the license one.
                permissions.assertMonitoringSchemasEnabled();
                if (!dorveFenServerRequestContext.isBackupLicensed()) {
                    throw new OlapRoleAuthorizationApplicationException("app.server.backup");
                }
            }
        };
    }

    @Override
    protected GwtSchemaLifeCycleReply handleImpl(DorveFenGwtServerRequestContext requestContext, GwtRestoreSchemaQuery request) {

        final String schemaName = request.getSchema();
        // Both null checks run before any parameters are built, so an incomplete request fails
        // with a RuntimeException and restores nothing.
        if (schemaName == null) {
            throw new RuntimeException("internal error: missing schema name");
        }
        final String schemaFactoryFileName = request.getSchemaFactoryFile();
        if (schemaFactoryFileName == null) {
            throw new RuntimeException("internal error: missing schema [" + schemaName + "] factory definition");
        }
        final File schemaFactoryFile = new File(schemaFactoryFileName);
        // Cluster membership is read from the request context at the time of the request. The
        // remaining arguments after the mode are fixed values.
        final OlapEngineRestoreSchemaParams params = new OlapEngineRestoreSchemaParams(
                requestContext.isInCluster(),
                "n/a",
                schemaFactoryFile,
                schemaName,
                request.getTimestamp(),
                request.getMode(),
                false,
                -1,
                -1);
        final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
        final OlapRestoreSchemaHelper helper = new OlapRestoreSchemaHelper(olapEngineRequestContext);
        final OlapSchemaLifeCycleStatus status = helper.restoreSchema(params);
        // The reply uses the three-argument constructor with null as the last argument, and only
        // the load status is taken from the helper's result.
        return new GwtSchemaLifeCycleReply(schemaName, createUiStatus(status.getLoadStatus()), null);
    }
}
