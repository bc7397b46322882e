package rallemex.dorvefen.notification;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * One notification: who sent it and when, its level, type and parameters.
 */
public class OlapNotification {

	private final OlapNotificationServerId serverId;
	private final OlapNotificationLevel level;
	private final OlapNotificationType type;
	private final OlapNotificationParams params;
	/**
	 * Set when the object is created, so it records creation time, not delivery time.
	 */
	private final Date date = new Date();

	public OlapNotification(OlapNotificationServerId serverId, OlapNotificationLevel level, OlapNotificationType type, OlapNotificationParams params) {
		this.serverId = serverId;
		this.level = level;
		this.type = type;
		this.params = params;
	}

	public OlapNotificationServerId getServerId() {
		return serverId;
	}

	public OlapNotificationLevel getLevel() {
		return level;
	}

	public OlapNotificationType getType() {
		return type;
	}

	public OlapNotificationParams getParams() {
		return params;
	}

	/**
	 * Returns the field's own Date, which is mutable; a caller changing it changes this
	 * notification.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * The schema the notification is about, if any.
	 */
	@Nullable
	public String getSchema() {
		return params.getParamAsString(OlapNotificationParams.SCHEMA);
	}

	@Override
	public String toString() {
		// Params and date are left out of this text.
		return "[" + level + "][" + type + "] " + serverId.asString();
	}
}
