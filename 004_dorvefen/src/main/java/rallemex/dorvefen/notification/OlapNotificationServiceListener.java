package rallemex.dorvefen.notification;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Hands the notifications its filter accepts to its transporters.
 */
public class OlapNotificationServiceListener {

	/**
	 * Null accepts every notification.
	 */
	@Nullable
	private final OlapNotificationFilter filter;

	private final List<OlapNotificationServiceTransporter> transporters;

	public OlapNotificationServiceListener(@Nullable OlapNotificationFilter filter, List<OlapNotificationServiceTransporter> transporters) {
		this.filter = filter;
		this.transporters = transporters;
		// The guard skips building the log strings when INFO is off.
		if (OlapLoggers.NOTIFICATION.isInfoEnabled()) {
			// asLogInfo is given the filter even when it is null.
			OlapLoggers.NOTIFICATION.info("[notification] listener " + OlapNotificationFilter.asLogInfo(filter));
			for (OlapNotificationServiceTransporter transporter : transporters) {
				OlapLoggers.NOTIFICATION.info("[notification]    transporter " + transporter.asLogInfo());
			}
		}
	}

	/**
	 * A transporter that fails does not prevent the others from sending.
	 */
	public void onNotification(OlapNotification notification) {
		if (filter != null && !filter.accepts(notification)) {
			return;
		}
		// Transporters are called one after another, in list order, on the notifying thread.
		for (OlapNotificationServiceTransporter transporter : transporters) {
			try {
				transporter.handleNotification(notification);
			} catch (RuntimeException ex) {
				OlapLoggers.NOTIFICATION.error("[notification] transporter [" + transporter.getId() + "] error on " + notification, ex);
			}
		}
	}
}
