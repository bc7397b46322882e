package rallemex.dorvefen.notification;

/**
 * The notification service (or one of its transport services) cannot be set up.
 */
public class OlapNotificationServiceException extends Exception {
	/**
	 * Checked, so setup code must declare or handle it.
	 */
	private static final long serialVersionUID = 2671735413226620863L;

	public OlapNotificationServiceException(String message) {
		super(message);
	}

	public OlapNotificationServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
