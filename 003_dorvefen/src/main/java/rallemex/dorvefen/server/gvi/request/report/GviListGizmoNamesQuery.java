/*
 * Lists the names of gizmos of one type under a path through the shared listGizmoNames of
 * GviAbstractReportGizmosQuery. The caller can choose whether images are included. The type is
 * held by the base class and also drives the per-type read check and the display name. path and
 * withImage are passed on unchanged.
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

public class GviListGizmoNamesQuery extends GviAbstractReportGizmosQuery {

    //-------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------

    public GviListGizmoNamesQuery(DataSourceParameters dsParameters,
                                  String uuid,
                                  OlapDocsGizmoEntityType type,
                                  String path,
                                  boolean withImage) {
        // The base class keeps the gizmo type. assertAccessRights, getUserFriendlyTypeName and
        // doExecute read it back as the inherited type field.
        super(dsParameters, uuid, type);

        this.path = path;

        this.withImage = withImage;
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        // The display name embeds the type, between "GVI List " and " Names".
        return "GVI List " + type + " Names";
    }

    //-------------------------------------------------------------
    // Permissions
    //-------------------------------------------------------------

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
        // Read rights are checked for this particular gizmo type rather than with the general
        // assertReadAccess.
        assertGizmoReadAccess(permissions, type);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // The listing itself is done entirely by the inherited listGizmoNames; this class only
        // supplies its arguments.
        return listGizmoNames(queryContext, type, path, withImage);
    }

    //-------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------

    private final String path;

    /**
     * Passed straight through to listGizmoNames. The application-local NG listing always passes
     * false in this position.
     */
    private final boolean withImage;
}
