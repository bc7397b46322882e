/*
 * Decides whether a notification passes a listener's criteria, using up to three regular
 * expressions over its level name, type name and schema. Each non-empty criterion is compiled once
 * in the constructor; an empty or null one disables that check. accepts requires a full match on
 * every active pattern, and asLogInfo renders the raw criteria for logs.
 */
package rallemex.dorvefen.notification;

import rallemex.common.utils.CdStringUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationFilter {
	@Nullable
	private final Pattern levelPattern;
	@Nullable
	private final String level;
	@Nullable
	private final Pattern typePattern;
	@Nullable
	private final String type;
	@Nullable
	private final Pattern schemaPattern;
	@Nullable
	private final String schema;
	
	/**
	 * An invalid expression throws PatternSyntaxException here. The raw strings are kept only for
	 * asLogInfo.
	 */
	public OlapNotificationFilter(@Nullable String level, @Nullable String type, @Nullable String schema) throws PatternSyntaxException {
		this.levelPattern = !CdStringUtils.isEmpty(level) ? Pattern.compile(level) : null;
		this.level = level;
		this.typePattern = !CdStringUtils.isEmpty(type) ? Pattern.compile(type) : null;
		this.type = type;
		this.schemaPattern = !CdStringUtils.isEmpty(schema) ? Pattern.compile(schema) : null;
		this.schema = schema;
	}
	
	/**
	 * A missing filter is reported as accepting everything.
	 */
	public static String asLogInfo(@Nullable OlapNotificationFilter filter) {
		if(filter == null) {
			return "accepting all notifications";
		}
		return filter.asLogInfo();
	}

	public String asLogInfo() {
		String info = "accepting";
		if(level != null) {
			info += " [level:" + level + "]";
		}
		if(type != null) {
			info += " [type:" + type + "]";
		}
		if(schema != null) {
			info += " [schema :" + schema + "]";
		}
		if(level == null && type == null && schema == null) {
			info += " all notifications";
		}
		return info;
	}

	/**
	 * The whole name must match. Example: level pattern "ERROR|WARNING" accepts an ERROR
	 * notification, while "ERR" rejects it. When a schema pattern is set, a notification whose
	 * schema is null is rejected.
	 */
	public boolean accepts(OlapNotification notification) {
		if(levelPattern != null) {
			String notificationLevel = notification.getLevel().name();
			if(!levelPattern.matcher(notificationLevel).matches()) {
				return false;
			}
		}
		if(typePattern != null) {
			String notificationType = notification.getType().name();
			if(!typePattern.matcher(notificationType).matches()) {
				return false;
			}
		}
		if(schemaPattern != null) {
			String notificationSchema = notification.getSchema();
			if(notificationSchema == null || !schemaPattern.matcher(notificationSchema).matches()) {
				return false;
			}
		}
		
		return true;
	}
}
