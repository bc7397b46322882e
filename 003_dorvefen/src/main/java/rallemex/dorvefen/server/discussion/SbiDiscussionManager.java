/*
 * Declares the discussion operations as abstract methods: listing, change polling, creation,
 * update and deletion of discussions and comments, synchronization against report paths, and cube
 * refresh and clearing. Every method except clearCube takes the caller's SbiDiscussionContext. The
 * static create method picks the implementation from the application context, and now supplies the
 * clock for timestamps.
 */
package rallemex.dorvefen.server.discussion;

import rallemex.common.utils.CdHtmlContent;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public abstract class SbiDiscussionManager
{
	/**
	 * Protected, so instances come only from subclasses, such as the two that create returns.
	 */
	protected SbiDiscussionManager()
	{
	}

	/**
	 * Returns SbiDefaultDiscussionManager over the given repository only when appContext is
	 * non-null and reports discussions as licensed. A null context or a missing licence gives
	 * SbiEmptyDiscussionManager, which ignores the repository.
	 */
	public static SbiDiscussionManager create(OlapEngineApplicationContext appContext, OlapDocsRepository docsRepository)
	{
		if(appContext != null && appContext.isDiscussionsLicensed())
			return new SbiDefaultDiscussionManager(docsRepository);
		return new SbiEmptyDiscussionManager();
	}

	/**
	 * Milliseconds since the epoch from the system clock. SbiDiscussion stamps each new discussion
	 * with this value.
	 */
	public static long now()
	{
		return new Date().getTime();
	}

	public abstract void clearCube();

	public abstract void refreshCube(SbiDiscussionContext context)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;

	/**
	 * The nullable Boolean result lets each synchronize variant report three outcomes: true, false
	 * or null.
	 */
	@Nullable
	public abstract Boolean synchronizeDiscussions(SbiDiscussionContext context, String fromPath, String toPath);

	/**
	 * The NG variants take OlapPath values instead of strings, and this one also accepts a null
	 * toPath.
	 */
	@Nullable
	public abstract Boolean synchronizeDiscussionsNG(SbiDiscussionContext context, OlapPath fromPath, @Nullable OlapPath toPath);

	@Nullable
	public abstract Boolean synchronizeDiscussions(SbiDiscussionContext context, String path);

	@Nullable
	public abstract Boolean synchronizeDiscussionsNG(SbiDiscussionContext context, OlapPath path);

	public abstract SbiDiscussions getDiscussions(SbiDiscussionContext context,
	                                              @Nullable String userName, @Nullable String reportPath, @Nullable String schemaName,
	                                              @Nullable String dimensionality, @Nullable String[] mdx)
		throws OlapDocsErrorException;

	/**
	 * Takes a timestamp on top of the same filter parameters as getDiscussions.
	 */
	public abstract SbiDiscussionsUpdate getDiscussionsUpdate(SbiDiscussionContext context,
	                                                          long timestamp,
	                                                          @Nullable String userName, @Nullable String reportPath, @Nullable String schemaName,
	                                                          @Nullable String dimensionality, @Nullable String[] mdx)
		throws OlapDocsErrorException;

	public abstract SbiDiscussion createDiscussion(SbiDiscussionContext context,
	                                               @Nullable String name, @Nullable String reportPath, @Nullable String schemaName,
	                                               @Nullable String dimensionality, @Nullable List<SbiSharing> sharings)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;

	public abstract SbiDiscussion updateDiscussion(SbiDiscussionContext context, String discussionId,
	                                               @Nullable String name, @Nullable String reportPath, @Nullable String schemaName,
	                                               @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, @Nullable Boolean closed)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;

	public abstract boolean deleteDiscussion(SbiDiscussionContext context, String discussionId)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;

	/**
	 * Here content is not marked nullable, whereas updateComment accepts a null content.
	 */
	public abstract SbiComment createComment(SbiDiscussionContext context, String discussionId, @Nullable String replyTo,
	                                         @Nullable String title, CdHtmlContent content,
	                                         @Nullable String[] subCube, @Nullable String extra)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;

	public abstract SbiComment updateComment(SbiDiscussionContext context, String discussionId, String commentId,
	                                         @Nullable String title, @Nullable CdHtmlContent content,
	                                         @Nullable String[] subCube, @Nullable String extra)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;

	public abstract boolean deleteComment(SbiDiscussionContext context, String discussionId, String commentId)
		throws OlapRoleAuthorizationException, OlapDocsErrorException;
}
