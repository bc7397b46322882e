/*
 * Lists the names stored under a given path for the dashboard gizmo type and returns the result of
 * the inherited listGizmoNames helper as the response. The entity type is fixed in the constructor
 * rather than taken from the caller, and only read access is required.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviListReportNamesNGQuery extends GviAbstractReportGizmosQuery {
    private final String path;

    public GviListReportNamesNGQuery(DataSourceParameters dsParameters, String uuid, String path) {
        super(dsParameters,uuid, OlapDocsGizmoEntityType.DASHBOARD);
        this.path=path;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI List Reports (NG)";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertReadAccess(perms);
    }
    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // Passes the fixed type, the caller's path unchanged and false to the shared helper, so
        // the table layout comes entirely from that helper.
        return listGizmoNames(queryContext, type, path,false);
    }
}
