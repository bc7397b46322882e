package rallemex.dorvefen.notification;

/**
 * Sends the notifications accepted by a listener through a transport service (e.g. as eMails).
 */
public abstract class OlapNotificationServiceTransporter {

	public abstract String getId();

	public abstract String asLogInfo();

	/**
	 * A RuntimeException thrown here is logged by the listener, which goes on with its other
	 * transporters.
	 */
	public abstract void handleNotification(OlapNotification notification);
}
