/*
 * Marker for a discussion unchanged since the client's timestamp. It carries metadata with an
 * empty comment list, and getCommentCount returns -1 to tell it apart from a discussion with zero
 * comments.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.dorvefen.server.discussion.SbiSharing;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SbiDiscussionKeyNoUpdate extends SbiDiscussionKey {
	public SbiDiscussionKeyNoUpdate(String id, String userName, List<SbiSharing> sharings, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable Long timestamp) {
		super(id, userName, sharings, name, reportPath, schemaName, Collections.emptyList(), timestamp);
	}

	@Override
	public int getCommentCount() {
		return -1;
	}
}
