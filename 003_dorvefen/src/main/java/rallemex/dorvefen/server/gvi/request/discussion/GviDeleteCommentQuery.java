/*
 * Deletes one comment from a discussion through the discussion manager and reports whether it was
 * deleted. doExecute runs only after the base execute's license and permission checks.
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

public class GviDeleteCommentQuery extends GviAbstractDiscussionQuery {
    private final String discussionId;
    private final String commentId;

    /**
     * Both ids are stored as given and passed to deleteComment without checks here.
     */
    public GviDeleteCommentQuery(DataSourceParameters dsParameters, String uuid,
                                 String discussionId,
                                 String commentId) {
        super(dsParameters, uuid);
        this.discussionId = discussionId;
        this.commentId = commentId;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Delete Comment";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // The manager's boolean is the whole answer: Boolean.toString makes the body the text
        // "true" or "false", not a JSON object.
        boolean deleted = discussionManager.deleteComment(context, discussionId, commentId);
        return new GviTableJsonResponse(dsParameters, Boolean.toString(deleted));
    }

}
