/*
 * Starts a full IntegrationAgent against in-memory H2, a local SMTP server and a free web port.
 * One scenario succeeds, and the other reads a missing table and fails. The test waits for the
 * failure mail, the good scenario's output and a status reply. After stop it checks that no runs
 * remain and the web port is closed.
 */
package com.solnolix.agent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class IntegrationAgentTest {
    @TempDir
    Path root;

    /**
     * Opens and closes a socket on port 0 to learn a port number the agent can bind next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void agentRunsScenariosAnswersStatusAndMailsErrors() throws Exception {
        final String db = "jdbc:h2:mem:agent;DB_CLOSE_DELAY=-1";
        AppRoot.sql(db, "CREATE TABLE ORDERS (ID INT)", "INSERT INTO ORDERS VALUES (1)");
        final GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        final int webPort = freePort();
        // Both scenarios share the cron value 300. The bad one selects from the table MISSING, so
        // its run throws and the agent mails the error.
        AppRoot.write(root, "agent.id=a1", "agent.client=c1",
                "mail.smtp.host=localhost", "mail.smtp.port=" + smtp.getSmtp().getPort(),
                "mail.smtp.from=agent@localhost", "mail.smtp.to=ops@localhost",
                "web.port=" + webPort, "scheduler.shutdown.timeout=5000",
                "source.driver=org.h2.Driver", "source.url=" + db,
                "destination.out.url=" + root.resolve("out"),
                "scenario.good.cron=300",
                "scenario.good.orders.full=SELECT ID FROM ORDERS",
                "scenario.good.orders.destinations=out",
                "scenario.bad.cron=300",
                "scenario.bad.orders.full=SELECT ID FROM MISSING",
                "scenario.bad.orders.destinations=out");

        final IntegrationAgent agent = new IntegrationAgent();
        agent.start();
        try {
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            // The mailer appends the agent ID and client to the subject that run builds.
            assertTrue(smtp.getReceivedMessages()[0].getSubject()
                    .startsWith("Error executing bad. Agent ID: a1, Client: c1"));
            // Polls up to 100 times, 100 ms apart, about 10 seconds in all, for the good scenario
            // to write its file.
            for (int i = 0; i < 100 && AppRoot.files(root.resolve("out")).isEmpty(); i++) Thread.sleep(100);
            assertFalse(AppRoot.files(root.resolve("out")).isEmpty());

            final String status = new String(new URL("http://localhost:" + webPort + "/").openStream().readAllBytes());
            // "/" carries no command, so the default status command answers.
            assertTrue(status.matches("\\{\"status\":\"ok\",\"running\":\\d+}"), status);
        } finally {
            agent.stop();
            smtp.stop();
        }

        // After stop, no runs remain, and the stopping callback has closed the web server, so the
        // connection fails.
        assertEquals(0, agent.getNumberOfRunningTasks());
        assertThrows(IOException.class, () -> new URL("http://localhost:" + webPort + "/").openStream());
    }
}
