/*
 * Runs the report-name search with the entity type fixed to DASHBOARD and images never requested.
 * It checks only the general read access before delegating to searchGizmoNames in
 * GviAbstractReportGizmosQuery. Path, pattern and the folders-only flag pass through unchanged.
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

public class GviSearchReportNamesNGQuery extends GviAbstractReportGizmosQuery {

    private final String path;
    private final String pattern;
    private final boolean folderOnly;

    public GviSearchReportNamesNGQuery(DataSourceParameters dsParameters, String uuid, String path, String pattern, boolean folderOnly) {
        // The type is fixed here, so the type field used in doExecute is always DASHBOARD for this
        // query.
        super(dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD);

        this.path = path;
        this.pattern = pattern;
        this.folderOnly = folderOnly;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Search Report Names (NG)";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // Uses the general read check rather than the per-type gizmo check.
        assertReadAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // The last argument is always false, so this search never asks for images.
        return searchGizmoNames(queryContext, type, path, pattern, folderOnly, false);
    }
}
