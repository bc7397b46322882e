/*
 * Saves a gizmo whose entity type is fixed when the query is built, delegating the whole save and
 * reply to the inherited saveGizmo. The permission check depends on both that type and the
 * operation derived from the save mode. Because of this, the same type can need different rights
 * depending on the mode.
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

import org.jetbrains.annotations.Nullable;

public class GviSaveGizmoQuery extends GviAbstractReportGizmosQuery {

    private final String path;
    private final String content;
    private final boolean overwrite;
    /**
     * May be null; it is passed to saveGizmo as is, and that method decides how a missing name is
     * handled.
     */
    private final @Nullable String name;
    private final OlapDocsGizmoSaveMode mode;

    public GviSaveGizmoQuery(DataSourceParameters dsParameters, String uuid,
                             OlapDocsGizmoEntityType type, String path, String content, boolean overwrite,
                             @Nullable String name, OlapDocsGizmoSaveMode mode) {
        super(dsParameters, uuid, type);

        this.path = path;
        this.content = content;
        this.overwrite = overwrite;
        this.name = name;
        this.mode = mode;
    }

    @Override
    public String getUserFriendlyTypeName() {
        // The entity type is appended to the display name, so one class yields a different name
        // for each type.
        return "GVI Save " + type;
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // mode.toOperation() maps the save mode to the operation whose rights are checked for this
        // gizmo type.
        assertGizmoWriteAccess(perms, type, mode.toOperation());
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // The arguments go in the order type, mode, overwrite, path, name, content, and they must
        // match saveGizmo's parameter order.
        return saveGizmo(queryContext, type, mode, overwrite, path, name, content);
    }
}
