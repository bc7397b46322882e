/*
 * Checked exception that carries a message and the id of the comment reported as duplicated.
 */
package rallemex.dorvefen.server.discussion;

public class SbiDuplicatedComment extends Exception {
	private final String commentId;

	public SbiDuplicatedComment(String commentId, final String message) {
		super(message);
		this.commentId = commentId;
	}

	public String getCommentId() {
		return commentId;
	}
}
