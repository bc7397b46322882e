/*
 * Creates a comment in a discussion, optionally as a reply, and returns the stored comment as
 * JSON. The constructor normalises the dimensionality into an array. doExecute is called from the
 * base class execute after its license and permission checks. It hands every field to the
 * discussion manager and wraps SbiComment.asJson of the result in a GviTableJsonResponse.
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

public class GviCreateCommentQuery extends GviAbstractDiscussionQuery {
    private final String discussionId;
    @Nullable
    private final String replyTo;
    @Nullable
    private final String title;
    private final CdHtmlContent content;
    @Nullable
    private final String[] dimensionality;
    @Nullable
    private final String extra;

    public GviCreateCommentQuery(DataSourceParameters dsParameters, String uuid,
                                 String discussionId,
                                 @Nullable String replyTo,
                                 @Nullable String title,
                                 CdHtmlContent content,
                                 @Nullable String dimensionality,
                                 @Nullable String[] dimensionalityArray,
                                 @Nullable String extra) {
        super(dsParameters, uuid);
        this.discussionId = discussionId;
        this.replyTo = replyTo;
        this.title = title;
        this.content = content;
        // The array wins when both forms are given, and a single value becomes a one-element
        // array, so "x" yields {"x"}. With neither, the field stays null. The given array is kept
        // by reference, not copied.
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
        return "GVI Create Comment";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
        // The context and manager come from GviQuery. Any OlapDocsErrorException or authorization
        // exception thrown from here on is turned into an error response by execute.
        SbiDiscussionContext context = createDiscussionContext(queryContext);
        SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);

        // replyTo, title, dimensionality and extra may each be null here, and the manager receives
        // them unchanged.
        SbiComment comment = discussionManager.createComment(context, discussionId, replyTo, title, content, dimensionality, extra);
        String json = SbiComment.asJson(comment);
        return new GviTableJsonResponse(dsParameters, json);
    }
}
