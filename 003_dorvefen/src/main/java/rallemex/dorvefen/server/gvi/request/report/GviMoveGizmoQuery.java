/*
 * Moves a gizmo of a caller-chosen type, optionally renaming it or changing its folder, through
 * the inherited moveGizmo helper, which builds the response. The overwrite flag is passed straight
 * through, and write access is checked for the move operation on that type.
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

public class GviMoveGizmoQuery extends GviAbstractReportGizmosQuery {
    /**
     * Passed unchanged to moveGizmo; this class does not interpret it.
     */
    private final boolean overwrite;
    private final String path;
    @Nullable
    private final String nameTo;
    @Nullable
    private final String pathTo;

    public GviMoveGizmoQuery(DataSourceParameters dsParameters, String uuid, OlapDocsGizmoEntityType type, boolean overwrite, String path, @Nullable String nameTo, @Nullable String pathTo) {
        super(dsParameters,uuid, type);
        this.overwrite=overwrite;
        this.path=path;
        // Empty optional arguments are normalised to null so the helper sees one form for an
        // absent value, while a non-empty value is kept as given.
        this.nameTo= CdStringUtils.isNotEmpty(nameTo)?nameTo:null;
        this.pathTo= CdStringUtils.isNotEmpty(pathTo)?pathTo:null;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Move " + type;
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertGizmoWriteAccess(perms,type, OlapDocsGizmoEntityOperation.move);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // Arguments follow the helper's own order: context, type, overwrite, source path, new
        // name, target path.
        return moveGizmo(
            queryContext,
            type,
            overwrite,
            path,
            nameTo,
            pathTo
        );
    }
}
