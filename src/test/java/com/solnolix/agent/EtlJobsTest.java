/*
 * Runs scenarios built by AliasFactory and ScenarioFactory end to end on in-memory H2 databases
 * and temporary folders. Each test writes its settings, builds a config from the first scenario,
 * and checks the files or rows that the runs leave behind.
 */
package com.solnolix.agent;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlProcess;
import com.solnolix.etl.core.engine.Scenario;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scenarios built by the factories from a system.properties, run by the ETL framework.
 */
public class EtlJobsTest {
    @TempDir
    Path root;

    /**
     * AppRoot.write must come first, since both factories read the app root. Only the first
     * scenario is used.
     */
    private EtlConfig config() throws Exception {
        final AliasFactory aliasFactory = new AliasFactory();
        final Map<String, Alias> aliases = aliasFactory.getAliases();
        final Scenario scenario = new ScenarioFactory().getScenarios(aliases, aliasFactory.getDestAliases(),
                aliasFactory.getFileSourceAliases()).get(0).getKey();

        final EtlConfig config = new EtlConfig();
        config.setAliases(aliases);
        config.setScenario(scenario);
        return config;
    }

    @Test
    public void sqlDatasetLandsInTheDestinationFolder() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections of
        // setup, run and checks.
        final String db = "jdbc:h2:mem:toFile;DB_CLOSE_DELAY=-1";
        AppRoot.sql(db, "CREATE TABLE ORDERS (ID INT, ITEM VARCHAR(10))", "INSERT INTO ORDERS VALUES (1, 'a'), (2, 'b')");
        AppRoot.write(root, "source.driver=org.h2.Driver", "source.url=" + db,
                "destination.out.url=" + root.resolve("out"),
                "scenario.s1.cron=* * * * *",
                "scenario.s1.orders.full=SELECT ID, ITEM FROM ORDERS",
                "scenario.s1.orders.destinations=out");

        new EtlProcess().run(config());

        final List<Path> files = AppRoot.files(root.resolve("out"));
        assertEquals(1, files.size());
        // The output file is named after the dataset with a 17-digit suffix, for example ORDERS_
        // plus 17 digits plus .csv.
        assertTrue(files.get(0).getFileName().toString().matches("ORDERS_\\d{17}\\.csv"));
        assertEquals(List.of("1,a", "2,b"), Files.readAllLines(files.get(0)));
        // After a successful run, no regular files are left in the scenario's data folder.
        assertEquals(List.of(), AppRoot.files(root.resolve("data/s1")));
    }

    @Test
    public void singleJdbcDestinationRunsItsBeforeSqlAndTakesTheRows() throws Exception {
        final String db = "jdbc:h2:mem:toTable;DB_CLOSE_DELAY=-1";
        AppRoot.sql(db, "CREATE TABLE ORDERS (ID INT)", "INSERT INTO ORDERS VALUES (1), (2)",
                "CREATE TABLE ORDERS_COPY (ID INT)", "INSERT INTO ORDERS_COPY VALUES (99)");
        // {TABLE} stands for the dataset name ORDERS, not the table setting, so the before SQL
        // becomes DELETE FROM ORDERS_COPY. It removes row 99 before rows 1 and 2 are loaded.
        AppRoot.write(root, "source.driver=org.h2.Driver", "source.url=" + db,
                "destination.db.driver=org.h2.Driver", "destination.db.url=" + db,
                "scenario.s2.cron=* * * * *",
                "scenario.s2.orders.full=SELECT ID FROM ORDERS",
                "scenario.s2.orders.destinations=db",
                "scenario.s2.orders.table=ORDERS_COPY",
                "scenario.s2.orders.before.sql=DELETE FROM {TABLE}_COPY");

        new EtlProcess().run(config());

        assertEquals(List.of("1", "2"), AppRoot.column(db, "SELECT ID FROM ORDERS_COPY ORDER BY ID"));
    }

    @Test
    public void fileSourceFetchesEachFileOnce() throws Exception {
        Files.createDirectories(root.resolve("in"));
        Files.writeString(root.resolve("in/a.csv"), "a");
        AppRoot.write(root, "file.source.in.url=" + root.resolve("in") + "/*.csv",
                "file.source.in.action=copy",
                "destination.out.url=" + root.resolve("out"),
                "scenario.s3.cron=* * * * *",
                "scenario.s3.files.source=in",
                "scenario.s3.files.destinations=out");
        // One config is reused for both runs, so the second run sees what the first fetched.
        final EtlConfig config = config();

        new EtlProcess().run(config);
        assertEquals(List.of(root.resolve("out/a.csv")), AppRoot.files(root.resolve("out")));

        // After the output is cleared and b.csv is added, the second run delivers only b.csv. With
        // the copy action a.csv stays in the input folder and is still not fetched again.
        Files.delete(root.resolve("out/a.csv"));
        Files.writeString(root.resolve("in/b.csv"), "b");
        new EtlProcess().run(config);

        assertEquals(List.of(root.resolve("out/b.csv")), AppRoot.files(root.resolve("out")));
        assertEquals(List.of(), AppRoot.files(root.resolve("data/s3")));
    }

    @Test
    public void secondRunWithDeltaSqlReadsOnlyNewerRows() throws Exception {
        final String db = "jdbc:h2:mem:delta;DB_CLOSE_DELAY=-1";
        AppRoot.sql(db, "CREATE TABLE ORDERS (ID INT, CREATED TIMESTAMP)",
                "INSERT INTO ORDERS VALUES (1, '2020-01-01 00:00:00'), (2, '2020-01-02 00:00:00')");
        // The first run reads through the full SQL and gets rows 1 and 2. The second run uses the
        // delta SQL with {ORDERS_LAST_TIMESTAMP} filled from the first run, so only the row dated
        // 2099 is newer.
        AppRoot.write(root, "source.driver=org.h2.Driver", "source.url=" + db,
                "destination.out.url=" + root.resolve("out"),
                "scenario.s4.cron=* * * * *",
                "scenario.s4.orders.full=SELECT ID FROM ORDERS",
                "scenario.s4.orders.delta=SELECT ID FROM ORDERS WHERE CREATED > '{ORDERS_LAST_TIMESTAMP}'",
                "scenario.s4.orders.destinations=out");
        final EtlConfig config = config();

        new EtlProcess().run(config);
        assertEquals(List.of("1", "2"), Files.readAllLines(AppRoot.files(root.resolve("out")).get(0)));

        // The output is cleared so that the only file after the second run is the one it wrote.
        for (final Path file : AppRoot.files(root.resolve("out"))) Files.delete(file);
        AppRoot.sql(db, "INSERT INTO ORDERS VALUES (3, '2099-01-01 00:00:00')");
        new EtlProcess().run(config);

        assertEquals(List.of("3"), Files.readAllLines(AppRoot.files(root.resolve("out")).get(0)));
    }
}
