/*
 * Builds SMTP settings for the agent from a property map and sends notification emails in the
 * background. The constructor takes the "mail.smtp" properties, maps the known keys onto
 * MailParams fields and copies any other key into the transport Properties. The mailer is enabled
 * only when host, port, from and to are all non-empty. sendEmail checks that flag, then sends on a
 * new thread with the agent id and client added to the subject.
 */
package com.solnolix.agent;

import com.solnolix.io.MailParams;
import com.solnolix.io.Mailer;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Mailer.
 *
 */
public class AgentMailer {

    private static final String MASTER_MAIL_PROP = "mail.smtp";
    private static final String HOST_PROP = "mail.smtp.host";
    private static final String PORT_PROP = "mail.smtp.port";
    private static final String USER_PROP = "mail.smtp.user";
    private static final String PASSWORD_PROP = "mail.smtp.password";
    private static final String TO_PROP = "mail.smtp.to";
    private static final String FROM_PROP = "mail.smtp.from";
    private static final String CC_PROP = "mail.smtp.cc";
    private static final String BCC_PROP = "mail.smtp.bcc";

    /**
     * %1 and %2 are filled from the array passed to Utils.format in sendEmail, which holds id then
     * client.
     */
    private static final String AGENT_ID_MSG = "Agent ID: %1, Client: %2";

    /**
     * Becomes true only at the end of the constructor, once the required fields are present; while
     * it is false, sendEmail logs and returns without sending.
     */
    private boolean enabled = false;
    private MailParams params;
    private String id;
    private String client;

    public AgentMailer(final Map<String, String> properties, final String id,
                       final String client) {
        this.id = id;
        this.client = client;

        params = new MailParams();

        // Each list holds full property keys, because the loop below looks each one up in
        // properties and switches on the whole key.
        final Map<String, List<String>> mailProps = Utils.groupByProperties(properties,
                MASTER_MAIL_PROP, '.');

        // With no mail properties, params keeps no Properties object and the mailer stays
        // disabled.
        if (mailProps == null || mailProps.isEmpty()) return;

        params.setProperties(new Properties());
        params.getProperties().setProperty("mail.transport.protocol", "smtp");

        for (final List<String> props : mailProps.values()) {
            for (final String prop : props) {
                // A missing value becomes an empty string and is skipped, so a blank setting
                // leaves its field unset.
                final String value = Utils.makeString(properties.get(prop)).trim();

                if (Utils.isNothing(value)) continue;

                switch (prop) {
                    case HOST_PROP:
                        params.setMailHost(value);
                        break;

                    case PORT_PROP:
                        params.setMailPort(value);
                        break;

                    case USER_PROP:
                        params.setMailUser(value);
                        break;

                    case PASSWORD_PROP:
                        params.setMailPassword(value);
                        break;

                    case TO_PROP:
                        params.setTo(value);
                        break;

                    case FROM_PROP:
                        params.setFrom(value);
                        break;

                    case CC_PROP:
                        params.setCc(value);
                        break;

                    case BCC_PROP:
                        params.setBcc(value);
                        break;

                    // Any other "mail.smtp" key, such as "mail.smtp.auth", is passed unchanged
                    // into the session Properties.
                    default:
                        params.getProperties().setProperty(prop, value);
                        break;
                }
            }
        }

        // User, password, cc and bcc are optional. If host and port are set but "mail.smtp.to" is
        // missing, enabled stays false.
        if (Utils.isNothing(params.getMailHost()) || Utils.isNothing(params.getMailPort()) ||
                Utils.isNothing(params.getFrom()) || Utils.isNothing(params.getTo())) return;

        enabled = true;
    }

    public void sendEmail(final String subject, final String message, final String fileName) {
        if (!enabled) {
            Logger.log(2, this, "Mailer is not configured properly");

            return;
        }

        // Sending runs on its own thread, so the caller does not wait on SMTP. Any Throwable is
        // caught and logged on that thread and never reaches the caller.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For subject "Load failed", the mail subject becomes "Load failed. " followed
                    // by the formatted agent line.
                    Mailer.sendMail(params,
                            subject + ". " + Utils.format(AGENT_ID_MSG, new String[]{id, client}), message, fileName);
                } catch (final Throwable ex) {
                    Logger.log(3, AgentMailer.this,
                            "Error sending email", ex);
                }
            }
        });

        thread.start();
    }
}
