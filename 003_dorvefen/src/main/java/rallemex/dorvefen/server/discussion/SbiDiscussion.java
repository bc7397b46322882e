/*
 * Holds one discussion as a Gson-mapped record: its creator, creation time, sharings, optional
 * report path, schema and dimensionality, and a list of top-level comments under which replies
 * nest. Only @Expose fields are written or read, through the Gson built by SbiDiscussionUtils.
 * Write rights are not stored here. They are decided by the SbiDiscussionKey that asDiscussionKey
 * builds from the current fields, so isWrite and setupMode see every change made by update,
 * addComment or filter. updateForReportMoved and isForReport keep reportPath in step when a report
 * folder moves.
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import rallemex.common.utils.CdHtmlContent;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.discussion.index.SbiCommentKey;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionKey;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class SbiDiscussion
{
	@Expose
	@SerializedName("id")
	private final String id;

	@Expose
	@SerializedName("userName")
	private final String userName;

	@Expose
	@SerializedName("timestamp")
	private final long timestamp;

	/**
	 * Replaced in place by update because the field is final. The constructor stores the caller's
	 * list itself, not a copy, so that list changes too.
	 */
	@Expose
	@SerializedName("sharings")
	private final List<SbiSharing> sharings;

	/**
	 * Holds top-level comments only; addComment attaches each reply to its parent comment instead.
	 */
	@Expose
	@SerializedName("comments")
	private final List<SbiComment> comments;

	@Expose
	@SerializedName("name")
	@Nullable
	private String name;

	@Expose
	@SerializedName("reportPath")
	@Nullable
	private String reportPath;

	@Expose
	@SerializedName("schemaName")
	@Nullable
	private String schemaName;

	@Expose
	@SerializedName("dimensionality")
	@Nullable
	private String dimensionality;

	/**
	 * Boxed so that update can tell "leave as is" (null) from false. isClosed reads null as open.
	 */
	@Expose
	@SerializedName("closed")
	@Nullable
	private Boolean closed;

	/**
	 * Written only by setupMode, as "editor" or "reader" for the current caller, and serialized
	 * with the other fields.
	 */
	@Expose
	@SerializedName("mode")
	@Nullable
	private String mode;

	public SbiDiscussion(String userName, @Nullable List<SbiSharing> sharings,
	                     @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality)
	{
		// A random UUID, so the id depends on neither name, user nor time. The timestamp is
		// milliseconds since the epoch, taken from SbiDiscussionManager.now.
		this.id = UUID.randomUUID().toString();
		this.userName = userName;
		this.timestamp = SbiDiscussionManager.now();
		this.name = name;
		this.reportPath = reportPath;
		this.schemaName = schemaName;
		this.dimensionality = dimensionality;
		this.sharings = sharings != null ? sharings : new ArrayList<SbiSharing>();
		this.comments = new ArrayList<SbiComment>();
	}

	public String getId()
	{
		return id;
	}

	public String getUserName()
	{
		return userName;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	@Nullable
	public String getName()
	{
		return !CdStringUtils.isEmpty(name) ? name : name;
	}

	@Nullable
	public String getReportPath()
	{
		return !CdStringUtils.isEmpty(reportPath) ? reportPath : reportPath;
	}

	@Nullable
	public String getSchemaName()
	{
		return !CdStringUtils.isEmpty(schemaName) ? schemaName : schemaName;
	}

	@Nullable
	public String getDimensionality()
	{
		return !CdStringUtils.isEmpty(dimensionality) ? dimensionality : dimensionality;
	}

	public boolean isClosed()
	{
		return closed != null && closed;
	}

	public boolean isWrite(SbiDiscussionContext context)
	{
		// Builds a fresh key, with all comment keys, on every call, so the answer reflects the
		// latest state of the discussion.
		final SbiDiscussionKey key = asDiscussionKey();
		return key.isWrite(context);
	}

	public boolean isWrite(SbiDiscussionContext context, String commentId)
	{
		final SbiDiscussionKey key = asDiscussionKey();
		return key.isWrite(context, commentId);
	}

	public void addComment(SbiComment comment)
		throws SbiDuplicatedComment, SbiMissingComment
	{
		// The duplicate check runs before the parent lookup, so a reused id fails with
		// SbiDuplicatedComment even when its replyTo is also unknown.
		if(getComment(comment.getId()) != null)
			throw new SbiDuplicatedComment(comment.getId(), "duplicated comment id [" + comment.getId() + "] into discussion [" + id + "]");
		final String replyTo = comment.getReplyTo();
		if(replyTo == null)
		{
			comments.add(comment);
			return;
		}
		// A reply is stored under its parent and never in the top-level list. An unknown replyTo
		// throws SbiMissingComment and adds nothing.
		final SbiComment parent = getComment(replyTo);
		if(parent == null)
			throw new SbiMissingComment(replyTo, "missing comment [" + replyTo + "] from discussion [" + id + "]");
		parent.add(comment);
	}

	public SbiComment updateComment(String commentId, @Nullable String title, @Nullable CdHtmlContent content,
	                                @Nullable String[] dimensionality, @Nullable String extra)
		throws SbiMissingComment, SbiReplyCommentDimensionality
	{
		final SbiComment comment = getComment(commentId);
		if(comment == null)
			throw new SbiMissingComment(commentId, "missing comment [" + commentId + "] from discussion [" + id + "]");
		comment.update(title, content, dimensionality, extra);
		return comment;
	}

	public void deleteComment(String commentId)
	{
		SbiComment.deleteComment(comments, commentId);
	}

	@Nullable
	private SbiComment getComment(String commentId)
	{
		return SbiComment.getComment(comments, commentId);
	}

	/**
	 * Each null argument leaves its field unchanged, so this method cannot reset a field back to
	 * null.
	 */
	public void update(@Nullable String name, @Nullable String reportPath, @Nullable String schemaName,
	                   @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, @Nullable Boolean closed)
	{
		if(name != null)
			this.name = name;

		if(reportPath != null)
			this.reportPath = reportPath;

		if(schemaName != null)
			this.schemaName = schemaName;

		if(dimensionality != null)
			this.dimensionality = dimensionality;

		if(sharings != null)
		{
			this.sharings.clear();
			this.sharings.addAll(sharings);
		}

		if(closed != null)
			this.closed = closed;
	}

	public boolean updateForReportMoved(String fromPath, String toPath)
	{
		if(CdStringUtils.isEmpty(reportPath))
			return false;

		if(!isForReport(fromPath))
			return false;

		// Keeps the part of the path below fromPath. For example, reportPath "/a/b/r" with
		// fromPath "/a/b" and toPath "/x" gives "/x" + "/r" = "/x/r". A reportPath equal to
		// fromPath becomes toPath.
		reportPath = toPath + reportPath.substring(fromPath.length());
		return true;
	}

	public boolean isForReport(String fromPath)
	{
		if(CdStringUtils.isEmpty(reportPath))
			return false;
		// Matches the folder itself or a path below it, so "/a" does not match "/ab/r";
		// updateForReportMoved relies on it to decide what to rewrite.
		return reportPath.equals(fromPath) || reportPath.startsWith(fromPath.endsWith("/") ? fromPath : fromPath + "/");
	}

	public SbiDiscussionKey asDiscussionKey()
	{
		final List<SbiCommentKey> commentKeys = new ArrayList<>();
		// comments can be null when Gson built the object from JSON that has no comments entry.
		if(comments != null)
			for(SbiComment comment : comments)
				commentKeys.add(comment.asCommentKey());
		return new SbiDiscussionKey(id, userName, sharings, name, reportPath, schemaName, commentKeys, timestamp);
	}

	public void filter(SbiDiscussionKey key)
	{
		if(comments == null)
			return;
		// Keeps only the top-level comments whose ids the key lists, in their current order, and
		// refills the same list rather than replacing it.
		final Set<String> ids = key.getCommentAsIds();
		final List<SbiComment> filtered = new ArrayList<>();
		for(SbiComment comment : comments)
		{
			if(ids.contains(comment.getId()))
				filtered.add(comment);
		}
		comments.clear();
		comments.addAll(filtered);
	}

	public void clearComments()
	{
		comments.clear();
	}

	public void setupMode(SbiDiscussionContext context)
	{
		// The mode is computed per call from the given context, so a discussion shown to several
		// callers must be set up again for each one.
		mode = isWrite(context) ? "editor" : "reader";
		if(comments != null)
		{
			for(SbiComment comment : comments)
				comment.setupMode(context, this);
		}
	}

	/**
	 * A new Gson is built per call. The constructor is not run, so fields missing from the JSON
	 * stay null, zero or false.
	 */
	public static SbiDiscussion fromJson(Reader json)
	{
		final Gson gson = SbiDiscussionUtils.gson();
		return gson.fromJson(json, SbiDiscussion.class);
	}

	public static String asJson(SbiDiscussion discussion)
	{
		final Gson gson = SbiDiscussionUtils.gson();
		return gson.toJson(discussion);
	}
}
