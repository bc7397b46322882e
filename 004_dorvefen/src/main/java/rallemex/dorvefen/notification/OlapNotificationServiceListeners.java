package rallemex.dorvefen.notification;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of the notification service (thread safe).
 */
public class OlapNotificationServiceListeners {

	/**
	 * Copy-on-write: each add copies the array, while reads take no lock and never see a list
	 * being changed.
	 */
	private final CopyOnWriteArrayList<OlapNotificationServiceListener> listeners = new CopyOnWriteArrayList<>();

	public void add(OlapNotificationServiceListener listener) {
		listeners.add(listener);
	}

	public OlapNotificationServiceListener[] getListenerList() {
		// A snapshot: listeners added after this call are not in the returned array.
		return listeners.toArray(new OlapNotificationServiceListener[0]);
	}
}
