/*
 * Base class for eMail transport services. It keeps the service id from configure and turns each
 * transporter definition into an OlapNotificationEmailServiceTransporter bound to this service.
 * Subclasses decide how a message is delivered by implementing send, which that transporter calls
 * for every notification.
 */
package rallemex.dorvefen.notification.transporter.email;

import rallemex.dorvefen.notification.OlapNotificationServiceException;
import rallemex.dorvefen.notification.OlapNotificationServiceTransporter;
import rallemex.dorvefen.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.dorvefen.notification.definition.OlapNotificationTransporterDefinition;
import rallemex.dorvefen.notification.transporter.OlapNotificationTransportService;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * eMail transport implementation.
 */
public abstract class OlapNotificationEmailService implements OlapNotificationTransportService {
    private String id;

    protected OlapNotificationEmailService() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void configure(OlapNotificationTransportServiceDefinition configuration) throws OlapNotificationServiceException {
        // Only the id is taken here, and getId returns null until this has run. The SMTP subclass
        // calls this before reading its own params.
        this.id = configuration.getId();
    }

    @Override
    public OlapNotificationServiceTransporter transporter(OlapNotificationTransporterDefinition configuration) throws OlapNotificationServiceException {
        // The from, to and cc params are parsed in the transporter's constructor. A malformed
        // address there comes back as OlapNotificationServiceException, with the parse error as
        // its cause.
        try {
            String id = configuration.getId();
            String from = configuration.getConfigurationProperty("from");
            String to = configuration.getConfigurationProperty("to");
            String cc = configuration.getConfigurationProperty("cc");
            return new OlapNotificationEmailServiceTransporter(this, id, from, to, cc);
        } catch (AddressException ex) {
            throw new OlapNotificationServiceException("eMail transporter error", ex);
        }
    }

    public abstract void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc,
                              String subject, String body, @Nullable Serializable attachment, @Nullable String attachmentName);
}
