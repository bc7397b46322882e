package rallemex.dorvefen.notification.transporter;

import rallemex.dorvefen.notification.OlapNotificationServiceException;
import rallemex.dorvefen.notification.OlapNotificationServiceTransporter;
import rallemex.dorvefen.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.dorvefen.notification.definition.OlapNotificationTransporterDefinition;

/**
 * A way to send notifications (e.g. eMail through JavaMail): configured once, it creates the
 * transporters the listeners use.
 */
public interface OlapNotificationTransportService {

	String getId();

	/**
	 * Called once, before any transporter is requested; a setup failure is reported as the checked
	 * exception.
	 */
	void configure(OlapNotificationTransportServiceDefinition configuration) throws OlapNotificationServiceException;

	/**
	 * Called for each transporter definition; a transporter that cannot be built fails with the
	 * checked exception.
	 */
	OlapNotificationServiceTransporter transporter(OlapNotificationTransporterDefinition configuration) throws OlapNotificationServiceException;
}
