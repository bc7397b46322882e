/*
 * Updates an existing comment of a discussion and returns the updated comment as JSON. The
 * constructor normalises the dimensionality into an array. doExecute is reached through the base
 * execute after its checks. It passes the ids and new values to updateComment and wraps
 * SbiComment.asJson of the result in a GviTableJsonResponse.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.utils.CdHtmlContent;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.discussion.SbiComment;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviTableJsonResponse;

import org.jetbrains.annotations.Nullable;

public class GviUpdateCommentQuery extends GviAbstractDiscussionQuery {
    private final String discussionId;
    private final String commentId;
    @Nullable
    private final String title;
    /**
     * Nullable here, unlike in comment creation. Null is handed to updateComment as is, and its
     * meaning there is up to the manager.
     */
    @Nullable
    private final CdHtmlContent content;
    @Nullable
    private final String[] dimensionality;
    @Nullable
    private final String extra;

    public GviUpdateCommentQuery(DataSourceParameters dsParameters, String uuid,
                                 String discussionId,
                                 String commentId,
                                 @Nullable String title,
                                 @Nullable CdHtmlContent content,
                                 @Nullable String dimensionality,
                                 @Nullable String[] dimensionalityArray,
                                 @Nullable String extra) {
        super(dsParameters, uuid);
        this.discussionId = discussionId;
        this.commentId = commentId;
        this.title = title;
        this.content = content;
        // The array takes precedence, and a single "x" becomes {"x"}. With neither, null is passed
        // on, and a given array is stored by reference.
        if (dimensionalityArray != null) {
            this.dimensionality = dimensionalityArray;
        } else if (dimensionality != null) {
            this.dimensionality = new String[]{dimensionality};
        } else {
            this.dimensionality = null;
        }
        this.extra = extra;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Update Comment";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // title, content, dimensionality and extra may each be null. Manager exceptions become
        // error responses in execute.
        SbiComment comment = discussionManager.updateComment(context, discussionId, commentId, title, content, dimensionality, extra);
        String json = SbiComment.asJson(comment);
        return new GviTableJsonResponse(dsParameters, json);
    }
}
