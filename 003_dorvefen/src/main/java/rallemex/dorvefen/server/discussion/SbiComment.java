/*
 * Models a discussion comment as a node in a reply tree serialised with Gson: each comment holds
 * its child comments, and static helpers search or delete by id depth-first over a list of such
 * trees. The public constructor assigns a random UUID id and a timestamp from
 * SbiDiscussionManager.now(). Both the constructor and update reject dimensionality on a comment
 * that replies to another. asCommentKey mirrors the tree into SbiCommentKey objects, and setupMode
 * walks it to mark each node as editor or reader for a given context.
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import rallemex.common.utils.CdHtmlContent;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.discussion.index.SbiCommentKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SbiComment {

	@Expose
	@SerializedName("id")
	private final String id;

	@Expose
	@SerializedName("userName")
	private final String userName;

	@Expose
	@SerializedName("timestamp")
	private final long timestamp;

	@Expose
	@SerializedName("replyTo")
	@Nullable
	private final String replyTo;

	@Expose
	@SerializedName("comments")
	private final List<SbiComment> comments;

	@Expose
	@SerializedName("title")
	@Nullable
	private String title;

	@SuppressWarnings("NotNullFieldNotInitialized")
	@Expose
	@SerializedName("content")
	private CdHtmlContent content;

	@Expose
	@SerializedName("dimensionality")
	@Nullable
	private String dimensionality;

	/**
	 * getDimensionality prefers this field over the single-value dimensionality field, and the
	 * constructor and update write only this one.
	 */
	@Expose
	@SerializedName("dimensionality_arr")
	@Nullable
	private String[] dimensionality_arr;

	@Nullable
	@Expose
	@SerializedName("mode")
	private String mode;

	@Nullable
	@Expose
	@SerializedName("extra")
	private String extra;

	/**
	 * No-argument constructor for reflective creation such as Gson's. The final fields stay null
	 * and timestamp stays -1 unless filled afterwards, and a null comments list is tolerated by
	 * setupMode.
	 */
	protected SbiComment() {
		this.id = null;
		this.userName = null;
		this.timestamp = -1;
		this.replyTo = null;
		this.comments = null;
	}

	public SbiComment(String userName, @Nullable String replyTo, @Nullable String title, CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra) throws SbiReplyCommentDimensionality {
		this.id = UUID.randomUUID().toString();
		this.userName = userName;
		this.timestamp = SbiDiscussionManager.now();

		this.replyTo = replyTo;
		this.title = title;
		this.content = content;

		this.dimensionality_arr = dimensionality;
		this.extra = extra;

		this.comments = new ArrayList<>();

		// Runs after the fields are set so the generated id can go into the exception. A non-empty
		// replyTo combined with any non-null dimensionality array, even an empty one, throws.
		assertReplyDimensionality(this.id, replyTo, dimensionality);
	}

	private static void assertReplyDimensionality(String commentId, @Nullable String replyTo, @Nullable String[] dimensionality) throws SbiReplyCommentDimensionality {
		if (CdStringUtils.isNotEmpty(replyTo) && (dimensionality != null)) {
			throw new SbiReplyCommentDimensionality(commentId);
		}
	}

	public String getId() {
		return this.id;
	}

	public String getUserName() {
		return this.userName;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	@Nullable
	public String getReplyTo() {
		return this.replyTo;
	}

	@Nullable
	public String getTitle() {
		return this.title;
	}

	public CdHtmlContent getContent() {
		return this.content;
	}

	@Nullable
	public String[] getDimensionality() {
		// Example: with the array null and dimensionality "x" the result is ["x"]. With both unset
		// the result is null.
		if (this.dimensionality_arr != null) {
			return this.dimensionality_arr;
		}

		// fall back to the single-value dimensionality field
		if (CdStringUtils.isNotEmpty(this.dimensionality)) {
			return new String[] {this.dimensionality};
		} else {
			return null;
		}
	}

	public void update(@Nullable String title, @Nullable CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra) throws SbiReplyCommentDimensionality {
		// Validated before any field changes, so a rejected update leaves the comment untouched.
		// Null arguments keep the current values, so update cannot clear a field.
		assertReplyDimensionality(this.id, this.replyTo, dimensionality);

		if (title != null) {
			this.title = title;
		}

		if (content != null) {
			this.content = content;
		}

		if (dimensionality != null) {
			this.dimensionality_arr = dimensionality;
		}

		if (extra != null) {
			this.extra = extra;
		}
	}

	public void add(SbiComment comment) throws SbiDuplicatedComment, SbiMissingComment {
		// Only direct children are checked for the id, so the same id deeper in the tree is not
		// detected here.
		if (getCommentPos(comment.getId()) != -1) {
			throw new SbiDuplicatedComment(comment.getId(), "duplicated comment id [" + comment.getId() + "]");
		}

		this.comments.add(comment);
	}

	@Nullable
	public SbiComment getComment(String commentId) {
		return getComment(this.comments, commentId);
	}

	@Nullable
	public static SbiComment getComment(List<SbiComment> comments, String commentId) {
		// Depth-first: a comment's whole subtree is searched before its next sibling, and the
		// first match is returned.
		for (SbiComment comment : comments) {
			if (commentId.equals(comment.getId())) {
				return comment;
			}

			final SbiComment child = comment.getComment(commentId);
			if (child != null) {
				return child;
			}
		}

		return null;
	}

	public static boolean deleteComment(List<SbiComment> comments, String commentId) {
		for (int ii = 0; ii < comments.size(); ii++) {
			final SbiComment comment = comments.get(ii);

			if (commentId.equals(comment.getId())) {
				comments.remove(ii);
				return true;
			}

			// Recursing into the child list removes the match from whichever list directly holds
			// it. The search stops at the first removal.
			if (deleteComment(comment.comments, commentId)) {
				return true;
			}
		}

		return false;
	}

	private int getCommentPos(String commentId) {
		int pos = -1;
		for (int ii = 0; ii < this.comments.size(); ii++) {
			final SbiComment comment = this.comments.get(ii);
			if (commentId.equals(comment.getId())) {
				pos = ii;
				break;
			}
		}
		return pos;
	}

	public SbiCommentKey asCommentKey() {
		final List<SbiCommentKey> keys = new ArrayList<>();
		for (SbiComment comment : this.comments) {
			keys.add(comment.asCommentKey());
		}

		// Uses getDimensionality rather than the raw array, so a single-value dimensionality
		// becomes a one-element array in the key.
		return new SbiCommentKey(this.id, this.userName, this.replyTo, getDimensionality(), keys);
	}

	/**
	 * Each node gets "editor" when discussion.isWrite allows its own id, otherwise "reader".
	 * Children are decided separately, so a reply can be editable under a read-only parent.
	 */
	public void setupMode(SbiDiscussionContext context, SbiDiscussion discussion) {
		// setup me
		this.mode = discussion.isWrite(context, this.id) ? "editor" : "reader";

		if (this.comments != null) {
			for (SbiComment comment : this.comments) {
				comment.setupMode(context, discussion);
			}
		}
	}

	public static String asJson(SbiComment comment) {
		final Gson gson = SbiDiscussionUtils.gson();

		return gson.toJson(comment);
	}

}
