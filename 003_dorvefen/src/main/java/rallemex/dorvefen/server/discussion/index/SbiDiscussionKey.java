/*
 * Index record for one discussion: its owner, sharings, optional name, report path and schema, a
 * list of top-level comment trees and a mutable timestamp. Comment edits go through the
 * depth-first helpers in SbiCommentKey. Permission checks combine the caller's context, the
 * owner's name and the sharings.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiSharing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SbiDiscussionKey {
	private final String id;
	private final String userName;
	private final List<SbiSharing> sharings;
	private final @Nullable String name;
	private final @Nullable String reportPath;
	private final @Nullable String schemaName;
	private final List<SbiCommentKey> comments;
	/**
	 * Null means never stamped; the index treats that as newer than any client timestamp.
	 */
	private @Nullable Long timestamp;

	public SbiDiscussionKey(final String id, final String userName, final List<SbiSharing> sharings, final @Nullable String name, final @Nullable String reportPath, final @Nullable String schemaName, final List<SbiCommentKey> comments, @Nullable Long timestamp) {
		this.id = id;
		this.userName = userName;
		this.sharings = sharings;
		this.name = name;
		this.reportPath = reportPath;
		this.schemaName = schemaName;
		this.comments = comments;
		this.timestamp = timestamp;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public List<SbiSharing> getSharings() {
		return sharings;
	}

	public @Nullable String getName() {
		return name;
	}

	public @Nullable String getReportPath() {
		return reportPath;
	}

	public @Nullable String getSchemaName() {
		return schemaName;
	}

	/**
	 * Counts top-level comments only; replies nested under them are not included.
	 */
	public int getCommentCount() {
		return (comments != null) ? comments.size() : 0;
	}

	public List<SbiCommentKey> getComments() {
		return comments;
	}

	/**
	 * Attaches a reply under its parent anywhere in the tree. If no comment has the replyTo id,
	 * the reply is dropped without any signal.
	 */
	public void addComment(SbiCommentKey comment) {
		final @Nullable String replyTo = comment.getReplyTo();
		if (replyTo == null) {
			comments.add(comment);
		} else {
			final @Nullable SbiCommentKey parent = getComment(replyTo);
			if (parent != null) parent.add(comment);
		}
	}

	/**
	 * Only dimensionality can change, through SbiCommentKey.update; an unknown id is ignored.
	 */
	public void updateComment(SbiCommentKey comment) {
		final @Nullable SbiCommentKey existing = getComment(comment.getId());
		if (existing != null) existing.update(comment);
	}

	public void deleteComment(final String commentId) {
		SbiCommentKey.deleteComment(comments, commentId);
	}

	private @Nullable SbiCommentKey getComment(String commentId) {
		return SbiCommentKey.getComment(comments, commentId);
	}

	/**
	 * Collects top-level ids only.
	 */
	public Set<String> getCommentAsIds() {
		final Set<String> ids = new HashSet<>();
		for (SbiCommentKey comment : comments) {
			ids.add(comment.getId());
		}
		return ids;
	}

	/**
	 * Administrators and the owner can always read. Otherwise, any sharing that is "everybody" or
	 * names the caller's role grants read, whatever its perms.
	 */
	public boolean isRead(SbiDiscussionContext context) {
		if (context.isDiscussionsAdministrator()) return true;

		final String user = context.getUserName();
		if (userName.equals(user)) return true;

		final String role = context.getRoleName();
		for (SbiSharing sharing : sharings) {
			if (sharing.isEverybody() || sharing.getRole().equals(role)) return true;
		}

		return false;
	}

	/**
	 * Unlike isRead, the first matching sharing decides. With sharings [everybody:read,
	 * analyst:write], a caller with role analyst gets false, because the everybody entry comes
	 * first.
	 */
	public boolean isWrite(SbiDiscussionContext context) {
		if (context.isDiscussionsAdministrator()) return true;

		final String user = context.getUserName();
		if (userName.equals(user)) return true;

		final String role = context.getRoleName();
		for (SbiSharing sharing : sharings) {
			if (sharing.isEverybody() || sharing.getRole().equals(role)) return sharing.isWrite();
		}

		return false;
	}

	/**
	 * Write access to a comment needs an administrator or the comment's own author; owning the
	 * discussion or holding a sharing does not count. An unknown comment id gives false.
	 */
	public boolean isWrite(SbiDiscussionContext context, String commentId) {
		if (context.isDiscussionsAdministrator()) return true;

		final SbiCommentKey comment = getComment(commentId);
		if ((comment != null) && comment.getId().equals(commentId)) {
			final String user = context.getUserName();
			return comment.getUserName().equals(user);
		}

		return false;
	}

	public @Nullable Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(@Nullable Long timestamp) {
		this.timestamp = timestamp;
	}
}
