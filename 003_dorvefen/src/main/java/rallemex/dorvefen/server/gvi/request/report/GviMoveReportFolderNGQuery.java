/*
 * Moves or renames a report folder by delegating to the inherited moveGizmoFolder helper with the
 * gizmo type fixed to dashboard. Unlike the gizmo folder move, it checks only general write access
 * and not a per-type operation.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

public class GviMoveReportFolderNGQuery extends GviAbstractReportGizmosQuery {
    private final String path;
    @Nullable
    private final String nameTo;
    @Nullable
    private final String pathTo;

    public GviMoveReportFolderNGQuery(DataSourceParameters dsParameters, String uuid, String path, @Nullable String nameTo, @Nullable String pathTo) {
        // The type is fixed here, so callers cannot choose it, and the inherited type field used
        // in doExecute always holds DASHBOARD.
        super(dsParameters,uuid, OlapDocsGizmoEntityType.DASHBOARD);
        this.path=path;
        // Empty optional arguments are stored as null, so "not given" reaches the helper in one
        // form.
        this.nameTo= CdStringUtils.isNotEmpty(nameTo)?nameTo:null;
        this.pathTo= CdStringUtils.isNotEmpty(pathTo)?pathTo:null;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Move Report Folder (NG)";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // Plain write access is enough here, and no moveFolder operation check is made.
        assertWriteAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        return moveGizmoFolder(
            queryContext,
            type,
            path,
            nameTo,
            pathTo
        );
    }
}
