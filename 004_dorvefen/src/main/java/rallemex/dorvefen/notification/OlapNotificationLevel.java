package rallemex.dorvefen.notification;

/**
 * Declaration order fixes ordinal and compareTo; reordering changes any comparison of levels.
 */
public enum OlapNotificationLevel {
	INFO,
	WARNING,
	ERROR
}
