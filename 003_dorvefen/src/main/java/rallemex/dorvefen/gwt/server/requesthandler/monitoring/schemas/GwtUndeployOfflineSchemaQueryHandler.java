/*
 * Deletes an offline snapshot directory named by a monitoring request and reports whether the
 * deletion took place. Authorization needs schemas monitoring and an offline-cube license; the
 * license failure names the server application and its offline feature. The reply is false both
 * when no snapshot is named and when the helper does not delete it.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.common.GwtMonitoringQueryStatus;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtUndeployOfflineSchemaQuery;
import rallemex.dorvefen.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.File;

public class GwtUndeployOfflineSchemaQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtUndeployOfflineSchemaQuery, GwtMonitoringQueryStatus> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtUndeployOfflineSchemaQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext dorveFenServerRequestContext, GwtUndeployOfflineSchemaQuery request,
                                                OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                permissions.assertMonitoringSchemasEnabled();
                if (!dorveFenServerRequestContext.isOfflineCubeLicensed()) {
                    throw new OlapRoleAuthorizationApplicationFeatureException("app.server", "app.server.offline");
                }
            }
        };
    }

    @Override
    protected GwtMonitoringQueryStatus handleImpl(DorveFenGwtServerRequestContext requestContext, GwtUndeployOfflineSchemaQuery query) {
        final String offlineDirectoryName = query.getOfflineSnapshot();
        // This stays false unless the helper reports a deletion, so a null snapshot name yields a
        // false reply without touching the file system.
        boolean deleted = false;
        if (offlineDirectoryName != null) {
            final OlapEngineSchemaDefFactoryHelper helper = requestContext.getDeployedSchemaDefFactoryHelper();
            // The helper comes from the request context's deployed schema definition factory, and
            // its boolean result is returned to the client unchanged.
            deleted = helper.deleteOfflineSnapshot(new File(offlineDirectoryName));
            if (deleted) {
                // Only successful deletions are logged, and the level check avoids building the
                // message when debug logging is off.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Undeployed schema snapshot [" + offlineDirectoryName + "]");
                }
            }
        }
        return new GwtMonitoringQueryStatus(deleted);
    }
}
