package rallemex.dorvefen.notification;

import java.io.Serializable;

/**
 * Which server sent a notification: its host name and configured id.
 */
public class OlapNotificationServerId implements Serializable {
	/**
	 * Fixed so serialized ids stay readable; changing it breaks reading earlier instances.
	 */
	private static final long serialVersionUID = -1416263330427155161L;

	private final String hostname;
	private final String serverId;

	public OlapNotificationServerId(String hostname, String serverId) {
		this.hostname = hostname;
		this.serverId = serverId;
	}

	public String getHostname() {
		return hostname;
	}

	public String getServerId() {
		return serverId;
	}

	public String asString() {
		// Server id first, e.g. "s1" on host "h1" gives "s1@h1".
		return serverId + "@" + hostname;
	}

	@Override
	public String toString() {
		return asString();
	}
}
