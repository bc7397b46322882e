/*
 * Checked exception that carries only a comment id and is built with no message or cause.
 */
package rallemex.dorvefen.server.discussion;

public class SbiReplyCommentDimensionality extends Exception {
	private final String commentId;

	public SbiReplyCommentDimensionality(final String commentId) {
		super();
		this.commentId = commentId;
	}

	public String getCommentId() {
		return commentId;
	}
}
