/*
 * Same shape as SbiDiscussions, but it carries per-discussion update entries instead of full
 * discussions: a timestamp plus a list of SbiDiscussionUpdate, written to JSON through the shared
 * Gson from SbiDiscussionUtils.
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SbiDiscussionsUpdate {
	@Expose
	@SerializedName("timestamp")
	public final long timestamp;
	@Expose
	@SerializedName("discussions")
	public final List<SbiDiscussionUpdate> discussions;

	/**
	 * The timestamp defaults to SbiDiscussionManager.now() at construction time.
	 */
	public SbiDiscussionsUpdate(List<SbiDiscussionUpdate> discussions) {
		this(SbiDiscussionManager.now(), discussions);
	}

	public SbiDiscussionsUpdate(long timestamp, List<SbiDiscussionUpdate> discussions) {
		this.timestamp = timestamp;
		this.discussions = discussions;
	}

	public static String asJson(SbiDiscussionsUpdate discussions) {
		final Gson gson = SbiDiscussionUtils.gson();
		return gson.toJson(discussions);
	}
}
