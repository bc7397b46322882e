/*
 * Sends eMail over SMTP with Jakarta Mail. configure copies every transport param whose name
 * starts with mail.smtp into a Properties object, and when mail.smtp.auth is true it builds an
 * authenticator from the username and password params. send then opens a session from those
 * properties and that authenticator and delivers a plain-text or multipart message. configure has
 * to run before send; otherwise the session gets empty properties and no authenticator. Send
 * failures are logged, not thrown.
 */
package rallemex.dorvefen.notification.transporter.email;

import rallemex.common.utils.CdPasswordUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.notification.OlapNotificationServiceException;
import rallemex.dorvefen.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationEmailJavaMailService extends OlapNotificationEmailService {
    /**
     * The prefix test also accepts longer names that begin with it, such as mail.smtps.host, and
     * those are copied as well.
     */
    public static final String MAIL_SMTP = "mail.smtp";
    public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
    /**
     * The credential params are read by these exact names. They lack the mail.smtp prefix, so they
     * are never copied into the SMTP properties.
     */
    public static final String USERNAME = "dorveFen.username";
    public static final String PASSWORD = "dorveFen.password";

    /**
     * Only configure fills this, and every session receives it. It stays empty until configure
     * runs.
     */
    private final Properties smtpProperties = new Properties();
    /**
     * Stays null unless configure saw mail.smtp.auth set to true. A null authenticator gives a
     * session without credentials.
     */
    private @Nullable SmtpAuthenticator authenticator;

    public OlapNotificationEmailJavaMailService() {
        OlapLoggers.SERVER.info("[notification] eMail service (JavaMail SMTP) created");
    }

    @Override
    public void configure(OlapNotificationTransportServiceDefinition configuration) throws OlapNotificationServiceException {
        super.configure(configuration);

        List<String> properties = configuration.getConfigurationProperties();
        for (String property : properties) {
            // Each name is looked up again through getConfigurationProperty, so when a name
            // repeats, the first value is stored for every occurrence.
            if (property.startsWith(MAIL_SMTP)) {
                String value = configuration.getConfigurationProperty(property);

                OlapLoggers.NOTIFICATION.debug("[notification] SMTP : " + property + " [" + value + "]");
                this.smtpProperties.put(property, value);

                // Only the exact string true builds an authenticator here. A value such as TRUE is
                // still copied into the properties but creates no credentials.
                if (MAIL_SMTP_AUTH.equals(property) && "true".equals(value)) {
                    String user = configuration.getConfigurationProperty(USERNAME);
                    if (CdStringUtils.isEmpty(user))
                        throw new OlapNotificationServiceException("eMail missing " + USERNAME + " property");
                    String password = configuration.getConfigurationProperty(PASSWORD);
                    if (CdStringUtils.isEmpty(password))
                        throw new OlapNotificationServiceException("eMail missing " + PASSWORD + " property");
                    // The password param goes through CdPasswordUtils first, and only the returned
                    // string is held by the authenticator and offered to the server.
                    String pwd = CdPasswordUtils.deObfuscate(password);

                    this.authenticator = new SmtpAuthenticator(user, pwd);
                }
            }
        }
    }

    /**
     * Both getters read from the authenticator, so they return null when authentication was not
     * configured.
     */
    public @Nullable String getUser() {
        if (this.authenticator == null)
            return null;
        return this.authenticator.user;
    }

    public @Nullable String getPassword() {
        if (this.authenticator == null)
            return null;
        return this.authenticator.pwd;
    }

    @Override
    public void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc,
                     String subject, String body, @Nullable Serializable attachment, @Nullable String attachmentName) {
        if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
            OlapLoggers.NOTIFICATION.debug("[notification] (send-SMTP) alert eMail [" + subject + "] to "
                    + Arrays.toString(to));
        }
        // getInstance makes a new session for each send, so each service uses its own
        // properties and authenticator.
        Session session = Session.getInstance(this.smtpProperties, this.authenticator);
        try {
            Message message = new MimeMessage(session);
            message.setFrom(from);
            message.setRecipients(Message.RecipientType.TO, to);
            if (cc != null && cc.length > 0) {
                message.setRecipients(Message.RecipientType.CC, cc);
            }
            message.setSubject(subject);

            // Without an attachment, the body is the whole text content. With one, the body and
            // the attachment go into separate parts of a multipart message.
            if (attachment == null)
                message.setText(body);

            if (attachment != null) {
                Multipart multipart = new MimeMultipart();

                BodyPart bodyPart = new MimeBodyPart();
                bodyPart.setText(body);
                multipart.addBodyPart(bodyPart);

                MimeBodyPart attachmentPart = new MimeBodyPart();
                // A File is read from disk and named by the given name, or else by the file's own
                // name. Any other attachment must be a byte array, which is sent with the PDF
                // content type and named report.pdf when no name is given.
                if (attachment instanceof File reportFile) {
                    FileDataSource fds = new FileDataSource(reportFile);
                    attachmentPart.setDataHandler(new DataHandler(fds));
                    attachmentPart.setFileName(attachmentName != null ? attachmentName : fds.getName());
                } else {
                    byte[] reportBytes = (byte[]) attachment;
                    ByteArrayDataSource bds = new ByteArrayDataSource(reportBytes, "application/pdf");
                    attachmentPart.setDataHandler(new DataHandler(bds));
                    attachmentPart.setFileName(attachmentName != null ? attachmentName : "report.pdf");
                }
                multipart.addBodyPart(attachmentPart);
                message.setContent(multipart);
            }

            if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
                OlapLoggers.NOTIFICATION.debug("[notification] (send-SMTP-started) alert SMTP eMail [" + subject
                        + "] to : " + Arrays.toString(to));
            }
            // Transport.send uses the message's session, so the properties and authenticator
            // chosen above apply to this delivery.
            Transport.send(message);
            if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
                OlapLoggers.NOTIFICATION.debug("[notification] (send-SMTP-completed) alert SMTP eMail [" + subject
                        + "] to : " + Arrays.toString(to));
            }
        } catch (MessagingException ex) {
            // The error is only logged. The caller gets no exception and cannot tell that the
            // message was not delivered.
            OlapLoggers.NOTIFICATION.error("[notification] eMail error", ex);
        }
    }

    /**
     * Returns the same user and password every time the mail session asks for credentials.
     */
    static class SmtpAuthenticator extends Authenticator {
        final String user;
        final String pwd;

        SmtpAuthenticator(String user, String pwd) {
            this.user = user;
            this.pwd = pwd;
        }

        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.user, this.pwd);
        }
    }
}
