/*
 * Moves or renames a gizmo folder of a caller-chosen type by handing the source path, an optional
 * new name and an optional target path to the inherited moveGizmoFolder helper, which produces the
 * response. Access is checked against the moveFolder operation for that type.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityOperation;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

public class GviMoveGizmoFolderQuery extends GviAbstractReportGizmosQuery {
    private final String path;
    @Nullable
    private final String nameTo;
    @Nullable
    private final String pathTo;

    public GviMoveGizmoFolderQuery(DataSourceParameters dsParameters, String uuid, OlapDocsGizmoEntityType type, String path, @Nullable String nameTo, @Nullable String pathTo) {
        super(dsParameters,uuid, type);
        this.path=path;
        // Empty strings are turned into null so the helper receives null for both "no new name"
        // and "no new path"; for example, nameTo "" and pathTo "a" are stored as null and "a".
        this.nameTo= CdStringUtils.isNotEmpty(nameTo)?nameTo:null;
        this.pathTo= CdStringUtils.isNotEmpty(pathTo)?pathTo:null;
    }

    @Override
    public String getUserFriendlyTypeName() {
        // The type is appended through string concatenation, so its toString text appears in the
        // name.
        return "GVI Move " + type+" Folder";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertGizmoWriteAccess(perms,type, OlapDocsGizmoEntityOperation.moveFolder);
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
