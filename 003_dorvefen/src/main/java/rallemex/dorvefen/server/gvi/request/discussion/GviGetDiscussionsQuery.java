/*
 * Looks up discussions matching optional filters and returns them as JSON. Filters are normalised
 * at construction: the report path loses its ".icc-report" suffix and the sub-cube becomes an
 * array. doExecute passes them to the discussion manager and wraps SbiDiscussions.asJson of the
 * result in a GviTableJsonResponse.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.discussion.SbiDiscussions;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviTableJsonResponse;

import org.jetbrains.annotations.Nullable;

public class GviGetDiscussionsQuery extends GviAbstractDiscussionQuery {
    /**
     * Each filter field may be null, and how a null filter affects the search is up to the
     * manager.
     */
    @Nullable
    private final String id;
    @Nullable
    private final String name;
    @Nullable
    private final String reportPath;
    @Nullable
    private final String schemaName;
    @Nullable
    private final String[] subCube;

    public GviGetDiscussionsQuery(DataSourceParameters dsParameters, String uuid,
                                  @Nullable String id,
                                  @Nullable String name,
                                  @Nullable String reportPath,
                                  @Nullable String schemaName,
                                  @Nullable String subCube,
                                  @Nullable String[] subCubeArray) {
        super(dsParameters, uuid);
        this.id = id;
        this.name = name;
        // Lets "r.icc-report" and "r" look up the same discussions.
        this.reportPath = removeReportExtension(reportPath);
        this.schemaName = schemaName;
        // The array form takes precedence, and a lone value such as "x" becomes {"x"}. With
        // neither, the filter is null, and a given array is kept by reference.
        if (subCubeArray != null) {
            this.subCube = subCubeArray;
        } else if (subCube != null) {
            this.subCube = new String[]{subCube};
        } else {
            this.subCube = null;
        }
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get Discussions";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // Failures thrown here reach execute, which turns them into error responses.
        SbiDiscussions discussions = discussionManager.getDiscussions(context, id, name, reportPath, schemaName, subCube);
        String json = SbiDiscussions.asJson(discussions);
        return new GviTableJsonResponse(dsParameters, json);
    }
}
