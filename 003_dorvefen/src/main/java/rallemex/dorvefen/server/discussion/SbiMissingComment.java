/*
 * Checked exception that carries a message and the id of the comment reported as missing.
 */
package rallemex.dorvefen.server.discussion;

public class SbiMissingComment extends Exception {
	private final String commentId;

	public SbiMissingComment(final String commentId, final String message) {
		super(message);
		this.commentId = commentId;
	}

	public String getCommentId() {
		return commentId;
	}
}
