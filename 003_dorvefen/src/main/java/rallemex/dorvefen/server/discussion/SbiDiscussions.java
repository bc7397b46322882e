/*
 * Holds a snapshot of discussions with a timestamp and turns it into JSON through the shared Gson
 * from SbiDiscussionUtils; the one-list constructor stamps the snapshot with
 * SbiDiscussionManager.now().
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SbiDiscussions {
	@Expose
	@SerializedName("timestamp")
	public final long timestamp;
	@Expose
	@SerializedName("discussions")
	public final List<SbiDiscussion> discussions;

	public SbiDiscussions(List<SbiDiscussion> discussions) {
		this(SbiDiscussionManager.now(), discussions);
	}

	public SbiDiscussions(long timestamp, List<SbiDiscussion> discussions) {
		this.timestamp = timestamp;
		this.discussions = discussions;
	}

	/**
	 * Serializes both fields, timestamp and list, with the Gson built by SbiDiscussionUtils.
	 */
	public static String asJson(SbiDiscussions discussions) {
		final Gson gson = SbiDiscussionUtils.gson();
		return gson.toJson(discussions);
	}
}
