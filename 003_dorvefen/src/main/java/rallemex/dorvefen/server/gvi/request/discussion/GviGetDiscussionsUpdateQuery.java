/*
 * Fetches a discussions update for the given timestamp, using the same optional filters as the
 * plain discussions lookup, and returns it as JSON. The constructor normalises the report path and
 * sub-cube. doExecute hands everything to getDiscussionsUpdate and wraps
 * SbiDiscussionsUpdate.asJson of the result in a GviTableJsonResponse. Unlike the other discussion
 * queries, it overrides isMonitored to return false.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.discussion.SbiDiscussionsUpdate;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviTableJsonResponse;

import org.jetbrains.annotations.Nullable;

public class GviGetDiscussionsUpdateQuery extends GviAbstractDiscussionQuery {
    /**
     * Primitive, so always present, and passed unchanged as the first filter argument of
     * getDiscussionsUpdate.
     */
    private final long timestamp;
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

    public GviGetDiscussionsUpdateQuery(DataSourceParameters dsParameters, String uuid,
                                        long timestamp,
                                        @Nullable String id,
                                        @Nullable String name,
                                        @Nullable String reportPath,
                                        @Nullable String schemaName,
                                        @Nullable String subCube,
                                        @Nullable String[] subCubeArray) {
        super(dsParameters, uuid);
        this.timestamp = timestamp;
        this.id = id;
        this.name = name;
        // Strips ".icc-report", so "r.icc-report" and "r" match alike.
        this.reportPath = removeReportExtension(reportPath);
        this.schemaName = schemaName;
        // The array wins over the single value, and "x" alone becomes {"x"}. Neither leaves null,
        // and the array is stored by reference.
        if (subCubeArray != null) {
            this.subCube = subCubeArray;
        } else if (subCube != null) {
            this.subCube = new String[]{subCube};
        } else {
            this.subCube = null;
        }
    }

    /**
     * Reports this query as not monitored, whereas every other discussion query here keeps the
     * inherited isMonitored.
     */
    @Override
    public boolean isMonitored() {
        return false;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get Discussions Update";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // Exceptions from the manager are mapped to error responses by execute.
        SbiDiscussionsUpdate discussions = discussionManager.getDiscussionsUpdate(context, timestamp, id, name, reportPath, schemaName, subCube);
        String json = SbiDiscussionsUpdate.asJson(discussions);
        return new GviTableJsonResponse(dsParameters, json);
    }
}
