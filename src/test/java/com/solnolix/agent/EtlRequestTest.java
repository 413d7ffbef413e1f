/*
 * Loads a JSON request through ScenarioFactory and runs it on an in-memory H2 database. One
 * dataset goes to csv files and the other to a table in the same database.
 */
package com.solnolix.agent;

import com.solnolix.etl.core.engine.EtlProcess;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.util.TypedKeyValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class EtlRequestTest {
    @TempDir
    Path root;

    @Test
    public void requestCopiesATableIntoAFileAndAnotherTable() throws Exception {
        final String db = "jdbc:h2:mem:request;DB_CLOSE_DELAY=-1";
        AppRoot.sql(db, "CREATE TABLE ORDERS (ID INT, ITEM VARCHAR(10))", "INSERT INTO ORDERS VALUES (1, 'a'), (2, 'b')");
        // Only a cron is set, so the request file is taken from config/copy.json, named after the
        // request.
        AppRoot.write(root, "etl.request.copy.cron=* * * * *");
        // The files connection has no driver, so it writes files under its url. The backup dataset
        // targets ORDERS_BACKUP, which the test never creates, so the run itself must create it.
        Files.writeString(root.resolve("config/copy.json"), "{\"name\": \"copy\", \"connections\": ["
                + "{\"name\": \"db\", \"driver\": \"org.h2.Driver\", \"url\": \"" + db + "\"},"
                + "{\"name\": \"files\", \"url\": \"" + root.resolve("out") + "/*.csv\"}],"
                + "\"datasets\": ["
                + "{\"name\": \"orders\", \"source\": \"db\", \"sql\": \"SELECT * FROM ORDERS\", \"destination\": \"files\"},"
                + "{\"name\": \"backup\", \"source\": \"db\", \"sql\": \"SELECT * FROM ORDERS\", \"destination\": \"db\","
                + " \"table\": \"ORDERS_BACKUP\"}]}");

        final List<TypedKeyValue<EtlRequest, String>> requests = new ScenarioFactory().getRequests();
        assertEquals("* * * * *", requests.get(0).getValue());
        new EtlProcess().run(requests.get(0).getKey());

        final List<Path> files = AppRoot.files(root.resolve("out"));
        assertEquals(1, files.size());
        assertEquals(List.of("1,a", "2,b"), Files.readAllLines(files.get(0)));
        // Concatenating the two columns checks ID and ITEM together, for example 1 and a give
        // "1a".
        assertEquals(List.of("1a", "2b"), AppRoot.column(db, "SELECT ID || ITEM FROM ORDERS_BACKUP ORDER BY ID"));
    }
}
