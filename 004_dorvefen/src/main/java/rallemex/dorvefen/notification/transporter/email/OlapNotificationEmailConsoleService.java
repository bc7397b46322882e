/*
 * An eMail service that sends nothing and instead prints each message to standard output as a
 * framed block of from, to, optional cc, subject and body lines. It inherits configure and
 * transporter creation from OlapNotificationEmailService, so it is configured the same way as the
 * SMTP service.
 */
package rallemex.dorvefen.notification.transporter.email;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class OlapNotificationEmailConsoleService extends OlapNotificationEmailService {
    public OlapNotificationEmailConsoleService() {
        OlapLoggers.SERVER.info("[notification] eMail service (console) created");
    }

    @Override
    public void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc,
                     String subject, String body, @Nullable Serializable attachment, @Nullable String attachmentName) {
        System.out.println();
        System.out.println("-----------------------------------------------------------------------------------------");
        System.out.println("FROM     : " + from.toString());
        System.out.println("TO       : " + StringUtils.join(to, ","));
        // The CC line is printed only for a non-null, non-empty array. The to line is always
        // printed, so to must not be null.
        if (cc != null && cc.length > 0) {
            System.out.println("CC        : " + StringUtils.join(cc, ","));
        }
        System.out.println("SUBJECT  : " + subject);
        System.out.println("BODY     : ");
        System.out.println(body);
        // Only the attachment's name is printed, never its content. Without a name, the label
        // falls back to reportFile.pdf.
        if (attachment != null) {
            System.out.println("ENCLOSED : " + (attachmentName != null ? attachmentName : "reportFile.pdf"));
        }
        System.out.println("-----------------------------------------------------------------------------------------");
    }
}
