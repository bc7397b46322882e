/*
 * Searches gizmo names of a given entity type under a path, filtered by a pattern, optionally
 * restricted to folders and optionally including images. Read access for that specific type is
 * checked through assertAccessRights. The search itself is delegated unchanged to searchGizmoNames
 * in GviAbstractReportGizmosQuery.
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

public class GviSearchGizmoNamesQuery extends GviAbstractReportGizmosQuery {

    private final String path;
    private final String pattern;
    /**
     * When true, it is handed to the search as the folders-only switch.
     */
    private final boolean folderOnly;
    /**
     * Passed straight through to searchGizmoNames as its last argument.
     */
    private final boolean withImage;

    public GviSearchGizmoNamesQuery(DataSourceParameters dsParameters, String uuid, OlapDocsGizmoEntityType type,
                                    String path, String pattern, boolean folderOnly, boolean withImage) {
        super(dsParameters, uuid, type);

        this.path = path;
        this.pattern = pattern;
        this.folderOnly = folderOnly;
        this.withImage = withImage;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Search " + type + " Names";
    }

    /**
     * The permission check depends on the entity type given at construction, unlike the
     * dashboard-only search, which uses the general read check.
     */
    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertGizmoReadAccess(perms, type);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // All six arguments are passed through as given. Any OlapDocsErrorException or
        // TypeMismatchException propagates to the caller.
        return searchGizmoNames(queryContext, type, path, pattern, folderOnly, withImage);
    }
}
