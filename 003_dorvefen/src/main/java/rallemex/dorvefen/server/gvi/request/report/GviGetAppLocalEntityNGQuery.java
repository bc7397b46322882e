/*
 * Serves an application-local entity through the gizmo lookup of GviAbstractReportGizmosQuery
 * instead of reading the repository directly. The constructor fixes the gizmo entity type to
 * APPLICATION and stores the path. doExecute then hands the lookup to the inherited getGizmo.
 * Access needs read rights only.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviGetAppLocalEntityNGQuery extends GviAbstractReportGizmosQuery {

    //-------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------

    public GviGetAppLocalEntityNGQuery(DataSourceParameters dsParameters,
                                       String uuid,
                                       OlapDocsAppLocalEntityType type,
                                       String path) {
        // The gizmo entity type sent to the base class is always APPLICATION, whatever entity type
        // argument the caller supplies.
        super(dsParameters, uuid, OlapDocsGizmoEntityType.APPLICATION);

        type_ = type;
        this.path = path;
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        // The display name is built from the inherited type field between "GVI Get " and " (NG)".
        return "GVI Get " + type + " (NG)";
    }

    //-------------------------------------------------------------
    // Permissions
    //-------------------------------------------------------------

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
        // Uses the general read check, not the per-gizmo-type check that GviGetGizmoQuery
        // performs.
        assertReadAccess(permissions);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // Delegates to getGizmo with the inherited type and the stored path. The final flag is
        // fixed to false in the position where GviGetGizmoQuery passes its withAuthSchema value.
        return getGizmo(queryContext, type, path, false);
    }

    //-------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------

    private final OlapDocsAppLocalEntityType type_;
    /**
     * Stored as given and passed to getGizmo unchanged.
     */
    private final String path;
}
