/*
 * Deletes a discussion by id through the discussion manager and answers with whether it was
 * deleted. This happens only after the base execute's license and permission checks.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviTableJsonResponse;

public class GviDeleteDiscussionQuery extends GviAbstractDiscussionQuery {
    private final String discussionId;

    public GviDeleteDiscussionQuery(DataSourceParameters dsParameters, String uuid,
                                    String discussionId) {
        super(dsParameters, uuid);
        // The id is forwarded unchecked, with no extension stripping or trimming here.
        this.discussionId = discussionId;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Delete Discussion";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // The body is the plain text "true" or "false" from Boolean.toString. Errors the manager
        // throws become error responses through execute instead.
        boolean deleted = discussionManager.deleteDiscussion(context, discussionId);
        return new GviTableJsonResponse(dsParameters, Boolean.toString(deleted));
    }

}
