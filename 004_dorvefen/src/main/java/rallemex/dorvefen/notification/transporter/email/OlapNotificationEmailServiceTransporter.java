/*
 * Turns each notification into an eMail and passes it to its service's send. handleNotification
 * builds the subject, body, recipients and attachment through paired helpers. For ALERT
 * notifications, each helper first looks for an Alert param (subject, body, to, attachment,
 * attachment name). Otherwise it falls back to text generated from the notification or to the
 * addresses parsed once in the constructor. From and cc always come from the configuration and
 * never from the notification.
 */
package rallemex.dorvefen.notification.transporter.email;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.notification.OlapNotification;
import rallemex.dorvefen.notification.OlapNotificationLevel;
import rallemex.dorvefen.notification.OlapNotificationParams;
import rallemex.dorvefen.notification.OlapNotificationServiceTransporter;
import rallemex.dorvefen.notification.OlapNotificationType;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * eMail transport implementation.
 */
public class OlapNotificationEmailServiceTransporter extends OlapNotificationServiceTransporter {
    /**
     * Both the parsed addresses and their raw strings are kept. The parsed forms go into messages,
     * and the raw strings are used only by asLogInfo.
     */
    private final OlapNotificationEmailService service;
    private final String id;
    private final InternetAddress fromAddress;
    private final String from;
    private final InternetAddress[] toAddresses;
    private final String to;
    private final @Nullable InternetAddress [] ccAddresses;
    private final String cc;

    /**
     * Parsing happens once here, so a bad address makes transporter creation fail rather than each
     * send. to and cc may each list several comma-separated addresses, and a null cc leaves no cc
     * addresses.
     */
    public OlapNotificationEmailServiceTransporter(OlapNotificationEmailService service, String id,
                                                   String from, String to, @Nullable String cc) throws AddressException {
        this.service = service;
        this.id = id;
        this.fromAddress = new InternetAddress(from);
        this.from = from;
        this.toAddresses = InternetAddress.parse(to);
        this.to = to;
        this.ccAddresses = cc != null ? InternetAddress.parse(cc) : null;
        this.cc = cc;
    }

    /**
     * A non-alert with level L, type T and schema S gives "[L] T S". SERVER_READY puts the server
     * id where the schema would go, and a null schema leaves just "[L] T". An ALERT whose Alert
     * Subject param is non-empty uses that text unchanged.
     */
    private static String getSubject(OlapNotification notification) {
        OlapNotificationType type = notification.getType();
        if (OlapNotificationType.ALERT == type) {
            String subject = getSubjectFromAlert(notification);
            if (subject != null)
                return subject;
        }
        StringBuilder subject = new StringBuilder();
        OlapNotificationLevel level = notification.getLevel();
        subject.append("[").append(level).append("] " + type);
        if (OlapNotificationType.SERVER_READY == type) {
            subject.append(" ").append(notification.getServerId().asString());
        } else {
            String schema = notification.getSchema();
            if (schema != null)
                subject.append(" ").append(schema);
        }
        return subject.toString();
    }

    private static @Nullable String getSubjectFromAlert(OlapNotification notification) {
        OlapNotificationParams params = notification.getParams();
        String subject = params.getParamAsString("Alert Subject");
        if (CdStringUtils.isNotEmpty(subject))
            return subject;
        return null;
    }

    /**
     * A non-empty Alert Body replaces the generated text entirely. Otherwise the body lists
     * status, type, date and server id on separate lines, then a dash line, then one "name :
     * value" line per param followed by another dash line. With no params, that second block is
     * left out.
     */
    private static String getBody(OlapNotification notification) {
        OlapNotificationType type = notification.getType();
        if (OlapNotificationType.ALERT == type) {
            String body = getBodyFromAlert(notification);
            if (body != null)
                return body;
        }
        StringBuilder body = new StringBuilder();
        body.append("").append("Status : ").append(notification.getLevel()).append("\n").append("Type   : ")
                .append(notification.getType()).append("\n").append("Date   : ").append(notification.getDate())
                .append("\n").append("dorveFen : ").append(notification.getServerId().asString()).append("\n")
                .append("-").append("\n");

        OlapNotificationParams params = notification.getParams();
        if (!params.isEmpty()) {
            for (String name : params.getNames()) {
                body.append(name).append(" : ").append(params.getParamAsString(name)).append("\n");
            }
            body.append("-").append("\n");
        }

        return body.toString();
    }

    private static @Nullable String getBodyFromAlert(OlapNotification notification) {
        OlapNotificationParams params = notification.getParams();
        String body = params.getParamAsString("Alert Body");
        if (CdStringUtils.isNotEmpty(body))
            return body;
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Produces text like "ID [service:SID] [from:FROM] [to:TO]", and the cc part appears only when
     * cc was configured. The service id is null if the service was never configured.
     */
    @Override
    public String asLogInfo() {
        StringBuilder info = new StringBuilder(id);
        info.append(" [service:").append(this.service.getId()).append("]");
        info.append(" [from:").append(this.from).append("]");
        info.append(" [to:").append(this.to).append("]");
        if (this.cc != null) {
            info.append(" [cc:").append(this.cc).append("]");
        }
        return info.toString();
    }

    @Override
    public void handleNotification(OlapNotification notification) {
        String subject = getSubject(notification);
        String body = getBody(notification);
        InternetAddress fromAddress = getFromAddress(notification);
        InternetAddress[] toAddresses = getToAddresses(notification);
        InternetAddress[] ccAddresses = getCcAddresses(notification);
        Serializable attachment = getAttachment(notification);
        String attachmentName = getAttachmentName(notification);

        if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
            OlapLoggers.NOTIFICATION.debug("[notification] alert eMail [" + subject + "] to " + Arrays.toString(toAddresses));
        }

        // send declares no checked exception, so this method reports nothing back about whether
        // delivery worked.
        this.service.send(fromAddress, toAddresses, ccAddresses, subject, body, attachment, attachmentName);
    }

    /**
     * The notification is not consulted, so the sender is always the configured from address.
     */
    private InternetAddress getFromAddress(OlapNotification notification) {
        return this.fromAddress;
    }

    /**
     * An ALERT may send the mail to its own Alert To list. A null or empty list falls back to the
     * configured recipients.
     */
    private InternetAddress[] getToAddresses(OlapNotification notification) {
        OlapNotificationType type = notification.getType();
        if (OlapNotificationType.ALERT == type) {
            InternetAddress[] addresses = getToAddressesFromAlert(notification);
            if (addresses != null)
                return addresses;
        }
        return this.toAddresses;
    }

    private @Nullable InternetAddress[] getToAddressesFromAlert(OlapNotification notification) {
        OlapNotificationParams params = notification.getParams();
        // The Alert To param must hold an InternetAddress array, because it is cast without a type
        // check.
        InternetAddress[] addresses = (InternetAddress[]) params.getParam("Alert To");
        if (addresses != null && addresses.length > 0)
            return addresses;
        return null;
    }

    /**
     * The cc list never depends on the notification and may be null, in which case send adds no CC
     * recipients.
     */
    private @Nullable InternetAddress[] getCcAddresses(OlapNotification notification) {
        return this.ccAddresses;
    }

    /**
     * Only ALERT notifications that carry an Alert Attachment param get an attachment; everything
     * else is sent as plain text.
     */
    private @Nullable Serializable getAttachment(OlapNotification notification) {
        OlapNotificationType type = notification.getType();
        if (OlapNotificationType.ALERT == type) {
            Serializable attachment = getAttachmentFromAlert(notification);
            if (attachment != null)
                return attachment;
        }
        return null;
    }

    private @Nullable Serializable getAttachmentFromAlert(OlapNotification notification) {
        OlapNotificationParams params = notification.getParams();
        // The SMTP service's send handles only two kinds of value: a File, or anything else taken
        // as a byte array.
        Serializable attachment = params.getParam("Alert Attachment");
        if (attachment != null)
            return attachment;
        return null;
    }

    private @Nullable String getAttachmentName(OlapNotification notification) {
        OlapNotificationType type = notification.getType();
        if (OlapNotificationType.ALERT == type) {
            String attachment = getAttachmentNameFromAlert(notification);
            if (attachment != null)
                return attachment;
        }
        return null;
    }

    /**
     * Unlike subject and body, only null falls back here, so an empty Alert Attachment Name is
     * passed on as an empty name.
     */
    private @Nullable String getAttachmentNameFromAlert(OlapNotification notification) {
        OlapNotificationParams params = notification.getParams();
        String attachment = params.getParamAsString("Alert Attachment Name");
        if (attachment != null)
            return attachment;
        return null;
    }
}
