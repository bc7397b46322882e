/*
 * Discussion manager that stores nothing. The cube calls do nothing, each synchronize variant
 * reports success with true, and both queries return an empty result stamped with
 * SbiDiscussionManager.now(). Each create, update or delete of a discussion or comment goes
 * through one shared helper that throws OlapRoleAuthorizationApplicationException, so callers see
 * reads as empty and writes as refused.
 */
package rallemex.dorvefen.server.discussion;

import rallemex.common.utils.CdHtmlContent;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SbiEmptyDiscussionManager extends SbiDiscussionManager {
	/**
	 * Nothing is cached, so clearing and refreshing have no work to do.
	 */
	@Override
	public void clearCube() {
	}

	@Override
	public void refreshCube(final SbiDiscussionContext context) throws OlapRoleAuthorizationException, OlapDocsErrorException {
	}

	/**
	 * Returns true without comparing anything, so callers treat synchronization as done. The same
	 * holds for the uuid and OlapPath variants, with or without a target.
	 */
	@Override
	public Boolean synchronizeDiscussions(final SbiDiscussionContext context, final String fromUuid, final String toUuid) {
		return true;
	}

	@Override
	public Boolean synchronizeDiscussionsNG(final SbiDiscussionContext context, final OlapPath fromPath, final @Nullable OlapPath toPath) {
		return true;
	}

	@Override
	public @Nullable Boolean synchronizeDiscussions(final SbiDiscussionContext context, final String fromUuid) {
		return true;
	}

	@Override
	public Boolean synchronizeDiscussionsNG(final SbiDiscussionContext context, final OlapPath fromPath) {
		return true;
	}

	/**
	 * All filters are ignored, and the result wraps a new empty ArrayList.
	 */
	@Override
	public SbiDiscussions getDiscussions(final SbiDiscussionContext context, final @Nullable String id, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final @Nullable String[] subCube) throws OlapDocsErrorException {
		return new SbiDiscussions(new ArrayList<>());
	}

	/**
	 * The timestamp argument is not consulted; the update carries an empty list stamped with the
	 * current now().
	 */
	@Override
	public SbiDiscussionsUpdate getDiscussionsUpdate(final SbiDiscussionContext context, final long timestamp, final @Nullable String id, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final @Nullable String[] subCube) throws OlapDocsErrorException {
		return new SbiDiscussionsUpdate(new ArrayList<>());
	}

	/**
	 * Never returns a value: notAuthorized throws first, and its generic return type is what lets
	 * it stand in for the SbiDiscussion result.
	 */
	@Override
	public SbiDiscussion createDiscussion(SbiDiscussionContext context, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final @Nullable String dimensionality, final @Nullable List<SbiSharing> sharings) throws OlapRoleAuthorizationException, OlapDocsErrorException {
		return notAuthorized();
	}

	@Override
	public SbiDiscussion updateDiscussion(SbiDiscussionContext context, final String discussionId, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final @Nullable String dimensionality, final @Nullable List<SbiSharing> sharings, final @Nullable Boolean closed) throws OlapRoleAuthorizationException, OlapDocsErrorException {
		return notAuthorized();
	}

	/**
	 * For the boolean results, T is inferred as Boolean. No unboxing happens, because the throw
	 * comes first.
	 */
	@Override
	public boolean deleteDiscussion(SbiDiscussionContext context, final String discussionId) throws OlapRoleAuthorizationException, OlapDocsErrorException {
		return notAuthorized();
	}

	@Override
	public SbiComment createComment(SbiDiscussionContext context, final String discussionId, final @Nullable String replyTo, final @Nullable String title, final CdHtmlContent content, final @Nullable String[] dimensionality, final @Nullable String extra) throws OlapRoleAuthorizationException, OlapDocsErrorException {
		return notAuthorized();
	}

	@Override
	public SbiComment updateComment(SbiDiscussionContext context, final String discussionId, final String commentId, final @Nullable String title, final @Nullable CdHtmlContent content, final @Nullable String[] dimensionality, final @Nullable String extra) throws OlapRoleAuthorizationException, OlapDocsErrorException {
		return notAuthorized();
	}

	@Override
	public boolean deleteComment(SbiDiscussionContext context, final String discussionId, final String commentId) throws OlapRoleAuthorizationException, OlapDocsErrorException {
		return notAuthorized();
	}

	/**
	 * The generic return type lets every mutating override write "return notAuthorized()" whatever
	 * type it returns. The exception is built with the string "app.reportDashboardDiscussion".
	 */
	private <T> T notAuthorized() throws OlapRoleAuthorizationApplicationException {
		throw new OlapRoleAuthorizationApplicationException("app.reportDashboardDiscussion");
	}
}
