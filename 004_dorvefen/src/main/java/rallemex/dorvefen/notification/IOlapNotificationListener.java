package rallemex.dorvefen.notification;

/**
 * Told when a notification has been sent (onNotified) and, in any case, once it has been handled
 * (onFinally).
 */
public interface IOlapNotificationListener {

	void onNotified();

	/**
	 * Runs whether or not onNotified ran, so cleanup belongs here.
	 */
	void onFinally();
}
