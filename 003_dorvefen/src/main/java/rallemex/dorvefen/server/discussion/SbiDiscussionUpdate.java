/*
 * Carries a discussion id, a timestamp and a comment count as a Gson record, all fixed at
 * construction and all serialized through @Expose.
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class SbiDiscussionUpdate
{
	/**
	 * Public as well as exposed through getTimestamp; both read the same final value.
	 */
	@Expose
	@SerializedName("timestamp")
	public final long timestamp;

	@Expose
	@SerializedName("id")
	private final String id;

	@Expose
	@SerializedName("commentCount")
	private final int commentCount;

	public SbiDiscussionUpdate(String id, long timestamp, int commentCount)
	{
		this.id = id;
		this.timestamp = timestamp;
		this.commentCount = commentCount;
	}

	public String getId()
	{
		return id;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getCommentCount()
	{
		return commentCount;
	}
}
