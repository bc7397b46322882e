/*
 * Saves a dashboard report through the inherited gizmo save path, with the entity type fixed to
 * DASHBOARD. The mode is always save, overwrite is always true and the name is always null. Only
 * the general write check is applied, not the per-type gizmo check that GviSaveGizmoQuery uses.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoSaveMode;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviSaveReportNGQuery extends GviAbstractReportGizmosQuery {

    private final String path;
    private final String report;

    public GviSaveReportNGQuery(DataSourceParameters dsParameters, String uuid, String path, String report) {
        // The DASHBOARD type is passed to the base class here and passed again in doExecute; the
        // two must stay the same.
        super(dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD);

        this.path = path;
        this.report = report;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Save Report (NG)";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // A general write check is used instead of assertGizmoWriteAccess, so the save mode plays
        // no part in the permission check here.
        assertWriteAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // overwrite is true, so content already at path may be replaced; the null name leaves
        // naming to saveGizmo.
        return saveGizmo(queryContext, OlapDocsGizmoEntityType.DASHBOARD, OlapDocsGizmoSaveMode.save, true, path, null, report);
    }
}
