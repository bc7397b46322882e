/*
 * Applies an update to one existing discussion and returns it as a JSON table response. The
 * constructor keeps the discussion id and the optional new values, passing the report path through
 * removeReportExtension first. doExecute builds a discussion context, gets the discussion manager
 * from the query context and hands it every stored value through updateDiscussion. It then strips
 * the comments from the returned discussion and serialises it with SbiDiscussion.asJson.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviTableJsonResponse;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviUpdateDiscussionQuery extends GviAbstractDiscussionQuery {
	private final String discussionId;
	@Nullable private final String name;
	@Nullable private final String reportPath;
	@Nullable private final String schemaName;
	@Nullable private final String dimensionality;
	@Nullable private final Boolean closed;
	@Nullable private final List<SbiSharing> sharings;

	public GviUpdateDiscussionQuery(DataSourceParameters dsParameters, String uuid, String discussionId,
									@Nullable String name, @Nullable String reportPath, @Nullable String schemaName,
									@Nullable String dimensionality, @Nullable Boolean closed, @Nullable List<SbiSharing> sharings) {
		super(dsParameters, uuid);
		this.discussionId = discussionId;
		this.name = name;
		// The path is processed once here, so doExecute forwards the value as
		// removeReportExtension returned it, not as the caller passed it.
		this.reportPath = removeReportExtension(reportPath);
		this.schemaName = schemaName;
		this.dimensionality = dimensionality;
		this.closed = closed;
		this.sharings = sharings;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Update Discussion";
	}

	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException {
	    var context = createDiscussionContext(queryContext);
	    var discussionManager = getDiscussionManager(queryContext);
		// updateDiscussion takes sharings before closed, which is the reverse of the constructor's
		// parameter order. Nullable values are forwarded exactly as they were received.
		var discussion = discussionManager.updateDiscussion(context, discussionId, name, reportPath, schemaName, dimensionality, sharings, closed);
		// Comments are cleared on the returned object before serialisation, so the JSON carries
		// the discussion without its comments.
		discussion.clearComments();
		var json = SbiDiscussion.asJson(discussion);
		return new GviTableJsonResponse(dsParameters, json);
	}
}
