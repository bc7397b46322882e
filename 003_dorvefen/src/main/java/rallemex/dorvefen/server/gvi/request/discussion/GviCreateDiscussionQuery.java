/*
 * Creates a discussion and returns it as JSON; the discussion may be tied to a report, schema and
 * dimensionality and shared per the given list. The constructor only stores its arguments, after
 * normalising the report path. doExecute, reached through the base execute, passes them to the
 * discussion manager and wraps SbiDiscussion.asJson of the result in a GviTableJsonResponse.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviTableJsonResponse;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviCreateDiscussionQuery extends GviAbstractDiscussionQuery {
    @Nullable
    private final String name;
    @Nullable
    private final String reportPath;
    @Nullable
    private final String schemaName;
    @Nullable
    private final String dimensionality;
    /**
     * Handed to the manager by reference, and a null list is forwarded as is.
     */
    @Nullable
    private final List<SbiSharing> sharings;

    public GviCreateDiscussionQuery(DataSourceParameters dsParameters, String uuid,
                                    @Nullable String name,
                                    @Nullable String reportPath,
                                    @Nullable String schemaName,
                                    @Nullable String dimensionality,
                                    @Nullable List<SbiSharing> sharings) {
        super(dsParameters, uuid);
        this.name = name;
        // Stored without its ".icc-report" suffix, so "a/b.icc-report" and "a/b" create the
        // discussion with the same path.
        this.reportPath = removeReportExtension(reportPath);
        this.schemaName = schemaName;
        this.dimensionality = dimensionality;
        this.sharings = sharings;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Create Discussion";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // Every field may be null, and the manager receives them unchanged. Its exceptions become
        // error responses in execute.
        SbiDiscussion discussion = discussionManager.createDiscussion(context, name, reportPath, schemaName, dimensionality, sharings);
        String json = SbiDiscussion.asJson(discussion);
        return new GviTableJsonResponse(dsParameters, json);
    }
}
