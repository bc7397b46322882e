/*
 * Fetches one gizmo of a given type and path through the shared getGizmo of
 * GviAbstractReportGizmosQuery. The caller chooses whether the authorization schema is included.
 * The type goes to the base class, which keeps it in the inherited type field. That field sets
 * both the display name and the per-type read check. path and withAuthSchema are passed on
 * unchanged.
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

public class GviGetGizmoQuery extends GviAbstractReportGizmosQuery {

    //-------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------

    public GviGetGizmoQuery(DataSourceParameters dsParameters,
                            String uuid,
                            OlapDocsGizmoEntityType type,
                            String path,
                            boolean withAuthSchema) {
        // The gizmo type is handed to the base class, and the methods below read it back through
        // the inherited type field.
        super(dsParameters, uuid, type);

        this.path = path;
        this.withAuthSchema = withAuthSchema;
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        // The display name follows the type; the result is "GVI Get " followed by the type.
        return "GVI Get " + type;
    }

    //-------------------------------------------------------------
    // Permissions
    //-------------------------------------------------------------

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
        // Read rights are checked for this specific gizmo type. The other queries in this package,
        // except the gizmo-names listing, only call assertReadAccess.
        assertGizmoReadAccess(permissions, type);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // All lookup and table building happens in the inherited getGizmo. This class only
        // supplies its stored arguments.
        return getGizmo(queryContext, type, path, withAuthSchema);
    }

    //-------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------

    private final String path;
    /**
     * Passed straight through to getGizmo. It is the only caller option that differs from the
     * application-local NG query, which always passes false in this position.
     */
    private final boolean withAuthSchema;
}
