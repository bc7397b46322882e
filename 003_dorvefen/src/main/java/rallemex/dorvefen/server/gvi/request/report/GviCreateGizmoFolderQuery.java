/*
 * Creates a folder for a gizmo entity type at a given path and name, and relies on the inherited
 * gizmo-query support for the checks and the work. Access is checked through
 * assertGizmoWriteAccess for the inherited type with the createFolder operation. doExecute passes
 * the path and name on unchanged to createGizmoFolder.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityOperation;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviCreateGizmoFolderQuery extends GviAbstractReportGizmosQuery {

    private final String path;
    private final String name;

    public GviCreateGizmoFolderQuery(final DataSourceParameters dsParameters,
                                     final String uuid,
                                     final OlapDocsGizmoEntityType type,
                                     final String path,
                                     final String name) {
        super(dsParameters, uuid, type);
        this.path = path;
        this.name = name;
    }

    @Override
    public String getUserFriendlyTypeName() {
        // The type is joined to the text through its string form, so the label follows whatever
        // that type prints.
        return "GVI Create " + type + " Folder";
    }

    @Override
    protected void assertAccessRights(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertGizmoWriteAccess(perms, type, OlapDocsGizmoEntityOperation.createFolder);
    }

    @Override
    protected GviResponse doExecute(final GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // The response, and any repository error, come entirely from createGizmoFolder. The folder
        // is created only after assertAccessRights has passed.
        return createGizmoFolder(queryContext, type, path, name);
    }

}
