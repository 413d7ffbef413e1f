// Stand-in for the ETL framework that the agent runs on, which is not served: SMTP through
// angus-mail.
package com.solnolix.io;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.Properties;

public class Mailer {
    public static void sendMail(final MailParams params, final String subject, final String message,
                                final String fileName) throws Exception {
        final Properties props = new Properties();
        if (params.getProperties() != null) props.putAll(params.getProperties());
        props.setProperty("mail.smtp.host", params.getMailHost());
        props.setProperty("mail.smtp.port", params.getMailPort());

        Authenticator auth = null;
        if (params.getMailUser() != null) {
            props.setProperty("mail.smtp.auth", "true");
            auth = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(params.getMailUser(), params.getMailPassword());
                }
            };
        }

        final MimeMessage mail = new MimeMessage(Session.getInstance(props, auth));
        mail.setFrom(new InternetAddress(params.getFrom()));
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(params.getTo()));
        if (params.getCc() != null) mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(params.getCc()));
        if (params.getBcc() != null) mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(params.getBcc()));
        mail.setSubject(subject);

        if (fileName == null) {
            mail.setText(message);
        } else {
            final MimeBodyPart text = new MimeBodyPart();
            text.setText(message);
            final MimeBodyPart file = new MimeBodyPart();
            file.attachFile(new File(fileName));
            mail.setContent(new MimeMultipart(text, file));
        }

        Transport.send(mail);
    }
}
