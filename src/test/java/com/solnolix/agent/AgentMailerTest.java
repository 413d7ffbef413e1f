/*
 * Sends mail through AgentMailer to a local GreenMail SMTP server and checks what arrives. Every
 * test starts a fresh server and rebuilds the mailer settings for it. The tests cover a blank
 * recipient, and show that SMTP keys beyond the basic ones, such as SSL, reach the transport.
 */
package com.solnolix.agent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AgentMailerTest {
    private GreenMail smtp;
    private final Map<String, String> settings = new HashMap<>();

    @BeforeEach
    public void startSmtp() {
        // Port 0 lets GreenMail pick a free port, which is read back into mail.smtp.port.
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        settings.put("mail.smtp.host", "localhost");
        settings.put("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        settings.put("mail.smtp.from", "agent@localhost");
    }

    @AfterEach
    public void stopSmtp() {
        smtp.stop();
    }

    @Test
    public void withoutRecipientNothingIsSent() {
        // A recipient of only whitespace counts as none, so nothing arrives within the one-second
        // wait.
        settings.put("mail.smtp.to", " ");
        new AgentMailer(settings, "a1", "c1").sendEmail("subject", "message", null);

        assertFalse(smtp.waitForIncomingEmail(1000, 1));
    }

    @Test
    public void otherSmtpKeysReachTheTransport() {
        settings.put("mail.smtp.to", "ops@localhost");
        new AgentMailer(settings, "a1", "c1").sendEmail("plain", "message", null);
        assertTrue(smtp.waitForIncomingEmail(5000, 1));

        // The SMTP server here speaks no SSL, so a mail sent over SSL never arrives.
        settings.put("mail.smtp.ssl.enable", "true");
        new AgentMailer(settings, "a1", "c1").sendEmail("ssl", "message", null);
        // The wait asks for a total of two messages because the plain one already arrived. A false
        // result shows the SSL mail never got through.
        assertFalse(smtp.waitForIncomingEmail(1500, 2));
    }
}
