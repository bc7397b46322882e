/*
 * In-memory index of discussion keys, held in one list that refresh replaces wholesale and that is
 * edited per discussion or comment. Queries walk the list and apply optional equality filters, a
 * read-permission check and, when one is given, a sub-cube filter on comments; each result gets a
 * new comment list. updateDiscussion and the comment methods stamp the touched discussion with
 * SbiDiscussionManager.now(). getDiscussionsUpdate compares those stamps with a client timestamp
 * and sends either full comment data or a no-update marker.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.discussion.SbiDiscussionUpdate;
import rallemex.dorvefen.server.discussion.SbiDiscussionsUpdate;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SbiDiscussionIndex {
	/**
	 * Kept in insertion order; getDiscussionPos returns indexes into this list.
	 */
	private final List<SbiDiscussionKey> discussionKeys = new ArrayList<>();

	public void clear() {
		discussionKeys.clear();
	}

	/**
	 * The caller's list is copied, not kept, so later changes to it do not reach the index.
	 */
	public void refresh(final List<SbiDiscussionKey> discussions) {
		discussionKeys.clear();
		discussionKeys.addAll(discussions);
	}

	/**
	 * A null or empty id, name, reportPath or schemaName means no filter on that field; a
	 * non-empty one must equal the key's value exactly.
	 */
	public List<SbiDiscussionKey> getDiscussions(final SbiDiscussionContext context, final @Nullable Long timestamp, final @Nullable String id, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final @Nullable SbiFilter subCube) throws OlapDocsErrorException {
		final List<SbiDiscussionKey> keys = new ArrayList<>();

		for (SbiDiscussionKey discussionKey : discussionKeys) {
			if (CdStringUtils.isEmpty(id) || id.equals(discussionKey.getId())) {
				if (CdStringUtils.isEmpty(name) || name.equals(discussionKey.getName())) {
					if (CdStringUtils.isEmpty(reportPath) || reportPath.equals(discussionKey.getReportPath())) {
						if (CdStringUtils.isEmpty(schemaName) || schemaName.equals(discussionKey.getSchemaName())) {
							if (discussionKey.isRead(context)) {
								// With a timestamp, a discussion whose stamp is null or newer gets
								// a full copy, and one stamped at or before it becomes
								// SbiDiscussionKeyNoUpdate. For a timestamp of 100, a stamp of 100
								// gives no-update and a stamp of 101 gives a full copy.
								if (timestamp != null) {
									final @Nullable Long discTimestamp = discussionKey.getTimestamp();
									if ((discTimestamp == null) || discTimestamp.longValue() > timestamp.longValue()) {
										final List<SbiCommentKey> comments = getComments(context, subCube, discussionKey);
										keys.add(new SbiDiscussionKey(discussionKey.getId(), discussionKey.getUserName(), discussionKey.getSharings(), discussionKey.getName(), discussionKey.getReportPath(), discussionKey.getSchemaName(), comments, discussionKey.getTimestamp()));
									} else {
										keys.add(new SbiDiscussionKeyNoUpdate(discussionKey.getId(), discussionKey.getUserName(), discussionKey.getSharings(), discussionKey.getName(), discussionKey.getReportPath(), discussionKey.getSchemaName(), discussionKey.getTimestamp()));
									}
								} else {
									// Without a timestamp, every readable discussion is returned
									// with its filtered comments.
									final List<SbiCommentKey> comments = getComments(context, subCube, discussionKey);
									keys.add(new SbiDiscussionKey(discussionKey.getId(), discussionKey.getUserName(), discussionKey.getSharings(), discussionKey.getName(), discussionKey.getReportPath(), discussionKey.getSchemaName(), comments, discussionKey.getTimestamp()));
								}
							}
						}
					}
				}
			}
		}

		return keys;
	}

	/**
	 * Only top-level comments are tested; each one kept brings its whole reply tree with it.
	 */
	private List<SbiCommentKey> getComments(final SbiDiscussionContext context, final @Nullable SbiFilter subCube, final SbiDiscussionKey discussionKey) {
		final List<SbiCommentKey> comments = new ArrayList<>();

		// A sub-cube in error yields no comments at all, while a null one keeps every top-level
		// comment.
		if ((subCube != null) && subCube.isError()) {
			return comments;
		}

		if (subCube == null) {
			comments.addAll(discussionKey.getComments());
			return comments;
		}

		for (final SbiCommentKey comment : discussionKey.getComments()) {
			final String discussionId = discussionKey.getId();
			final String commentId = comment.getId();
			// Resolves each comment's dimensionality into a filter against the requested schema. A
			// null filter keeps the comment, one in error skips it, and otherwise the comment
			// stays only if subCube contains that filter.
			final @Nullable SbiFilter cFilter = context.resolveFilterX(discussionId, commentId, subCube.getSchemaName(), comment.getDimensionality());
			if ((cFilter != null) && cFilter.isError()) {
				continue;
			}

			final OlapEngineRequestContext eContext = context.getOlapEngineContext();
			if ((cFilter == null) || subCube.contains(eContext, cFilter)) {
				comments.add(comment);
			}
		}

		return comments;
	}

	public @Nullable SbiDiscussionKey getDiscussion(final String discussionId) {
		for (int ii = 0; ii < discussionKeys.size(); ++ii) {
			final SbiDiscussionKey discussionKey = discussionKeys.get(ii);
			if (discussionId.equals(discussionKey.getId())) {
				return discussionKey;
			}
		}

		return null;
	}

	/**
	 * Each entry reports the key's stamp, or the requested timestamp when the key has none,
	 * together with getCommentCount. That count is -1 for no-update entries and otherwise the
	 * number of top-level comments the filter kept. The envelope gets its own new now() stamp.
	 */
	public SbiDiscussionsUpdate getDiscussionsUpdate(final SbiDiscussionContext context, final long timestamp, final @Nullable String id, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final @Nullable SbiFilter subCube) throws OlapDocsErrorException {
		final List<SbiDiscussionKey> keys = getDiscussions(context, Long.valueOf(timestamp), id, name, reportPath, schemaName, subCube);
		final List<SbiDiscussionUpdate> discussions = new ArrayList<>();
		for (final SbiDiscussionKey key : keys) {
			final @Nullable Long keyTS = key.getTimestamp();
			discussions.add(new SbiDiscussionUpdate(key.getId(), keyTS != null ? keyTS.longValue() : timestamp, key.getCommentCount()));
		}
		return new SbiDiscussionsUpdate(SbiDiscussionManager.now(), discussions);
	}

	/**
	 * Returns -1 when no discussion has the id; otherwise the first match wins.
	 */
	private int getDiscussionPos(final String discussionId) {
		int pos = -1;
		for (int ii = 0; ii < discussionKeys.size(); ++ii) {
			final SbiDiscussionKey discussionKey = discussionKeys.get(ii);
			if (discussionId.equals(discussionKey.getId())) {
				pos = ii;
				break;
			}
		}
		return pos;
	}

	/**
	 * Inserts or replaces without stamping, unlike updateDiscussion.
	 */
	public void addDiscussion(SbiDiscussionKey discussionKey) {
		final int pos = getDiscussionPos(discussionKey.getId());
		if (pos == -1) {
			discussionKeys.add(discussionKey);
		} else {
			discussionKeys.set(pos, discussionKey);
		}
	}

	/**
	 * Inserts or replaces in the same way, then stamps the stored key, so any stamp on the passed
	 * key is overwritten.
	 */
	public void updateDiscussion(SbiDiscussionKey discussionKey) {
		final int pos = getDiscussionPos(discussionKey.getId());
		if (pos != -1) {
			discussionKeys.set(pos, discussionKey);
		} else {
			discussionKeys.add(discussionKey);
		}
		onDiscussionUpdate(discussionKey);
	}

	/**
	 * Always returns true. Keys are applied in order, so a later duplicate id replaces an earlier
	 * one.
	 */
	public Boolean updateDiscussions(final List<SbiDiscussionKey> discussionKeys) {
		for (SbiDiscussionKey discussionKey : discussionKeys) {
			updateDiscussion(discussionKey);
		}
		return true;
	}

	public void deleteDiscussion(final String discussionId) {
		final int pos = getDiscussionPos(discussionId);
		if (pos != -1) {
			discussionKeys.remove(pos);
		}
	}

	/**
	 * Edits the given key in place and stamps it. The change reaches the index only if that key is
	 * the stored instance, as returned by getDiscussion.
	 */
	public void addComment(SbiDiscussionKey discussionKey, SbiCommentKey commentKey) {
		discussionKey.addComment(commentKey);
		onDiscussionUpdate(discussionKey);
	}

	public void updateComment(SbiDiscussionKey discussionKey, SbiCommentKey commentKey) {
		discussionKey.updateComment(commentKey);
		onDiscussionUpdate(discussionKey);
	}

	/**
	 * An unknown discussion id does nothing and sets no stamp, while an unknown comment id still
	 * stamps the discussion.
	 */
	public void deleteComment(final String discussionId, final String commentId) {
		final @Nullable SbiDiscussionKey discussionKey = getDiscussion(discussionId);
		if (discussionKey != null) {
			discussionKey.deleteComment(commentId);
			onDiscussionUpdate(discussionKey);
		}
	}

	private void onDiscussionUpdate(final SbiDiscussionKey discussionKey) {
		if (discussionKey != null) discussionKey.setTimestamp(SbiDiscussionManager.now());
	}
}
