/*
 * Node in a tree of comment replies, holding an author, an optional parent id, an optional
 * dimensionality and a list of child replies. Static helpers search or delete by id, depth-first,
 * across a list of such trees.
 */
package rallemex.dorvefen.server.discussion.index;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SbiCommentKey {
	private final String id;
	private final String userName;
	private final @Nullable String replyTo;
	/**
	 * Not final, because update may replace it.
	 */
	private @Nullable String[] dimensionality;
	private final List<SbiCommentKey> comments;

	public SbiCommentKey(final String id, final String userName, final @Nullable String replyTo, final @Nullable String[] dimensionality, final List<SbiCommentKey> comments) {
		this.id = id;
		this.userName = userName;
		this.replyTo = replyTo;
		this.dimensionality = dimensionality;
		this.comments = comments;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public @Nullable String getReplyTo() {
		return replyTo;
	}

	public @Nullable String[] getDimensionality() {
		return dimensionality;
	}

	public void add(SbiCommentKey comment) {
		comments.add(comment);
	}

	/**
	 * Copies only a non-null dimensionality and leaves the other fields as they are, so a null in
	 * the incoming key keeps the old value.
	 */
	public void update(SbiCommentKey comment) {
		if (comment.dimensionality != null) dimensionality = comment.dimensionality;
	}

	public @Nullable SbiCommentKey getComment(String commentId) {
		return getComment(comments, commentId);
	}

	/**
	 * Pre-order search: each node is checked before its replies, and the first match in list order
	 * wins.
	 */
	public static @Nullable SbiCommentKey getComment(final List<SbiCommentKey> comments, String commentId) {
		for (SbiCommentKey comment : comments) {
			if (commentId.equals(comment.getId())) return comment;
			final @Nullable SbiCommentKey child = comment.getComment(commentId);
			if (child != null) return child;
		}
		return null;
	}

	/**
	 * Removes only the first match found depth-first, then stops. That comment's replies go with
	 * it, since they live in its own list.
	 */
	public static boolean deleteComment(final List<SbiCommentKey> comments, final String commentId) {
		for (int ii = 0; ii < comments.size(); ++ii) {
			SbiCommentKey comment = comments.get(ii);
			if (commentId.equals(comment.getId())) {
				comments.remove(ii);
				return true;
			}
			if (deleteComment(comment.comments, commentId)) return true;
		}
		return false;
	}
}
