/*
 * Checks how ScenarioFactory turns settings into scenarios, destinations and tasks, and when it
 * registers configs and requests. Most tests write settings through the scenarios helper, which
 * adds a default H2 source, then inspect the first scenario. The assertions fix task names,
 * scopes, generated variables and SQL, and the order of keys in the maps. A change to
 * ScenarioFactory's naming or ordering will show up here.
 */
package com.solnolix.agent;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.util.TypedKeyValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

public class ScenarioFactoryTest {
    /**
     * Prepended by the scenarios helper so every scenario there has a source connection.
     */
    private static final String[] SOURCE = {"source.driver=org.h2.Driver", "source.url=jdbc:h2:mem:src"};

    @TempDir
    Path root;

    /**
     * Builds aliases and scenarios from the default source plus the given settings, in that order.
     */
    private List<TypedKeyValue<Scenario, String>> scenarios(final String... settings) throws Exception {
        final List<String> lines = new ArrayList<>(List.of(SOURCE));
        lines.addAll(List.of(settings));
        AppRoot.write(root, lines.toArray(new String[0]));

        final AliasFactory factory = new AliasFactory();
        final Map<String, Alias> aliases = factory.getAliases();
        return new ScenarioFactory().getScenarios(aliases, factory.getDestAliases(), factory.getFileSourceAliases());
    }

    /**
     * Looks a task up by its generated name among all of the destination's tasks.
     */
    private static Task task(final Destination destination, final String name) {
        return destination.getTasks().get(name);
    }

    @Test
    public void onlyScenariosWithSourcesAndCronAreKeptInRankOrder() throws Exception {
        // SOURCE is left out here. s1 has a cron and its own source driver and url, so it is kept.
        // s2 has no source at all, s3 has a driver but no url, and s4 has no cron, so all three
        // are dropped. In s1, sources keep the order they were set, while destinations follow
        // rank: items has rank 0 and so comes before orders.
        AppRoot.write(root, "scenario.s1.cron=* * * * *", "scenario.s1.rank=2",
                "scenario.s1.source.driver=org.h2.Driver", "scenario.s1.source.url=jdbc:h2:mem:s1",
                "scenario.s1.orders.full=SELECT 1", "scenario.s1.items.full=SELECT 2", "scenario.s1.items.rank=0",
                "scenario.s2.cron=* * * * *", "scenario.s2.orders.full=SELECT 1",
                "scenario.s3.cron=* * * * *", "scenario.s3.source.driver=org.h2.Driver",
                "scenario.s3.orders.full=SELECT 1",
                "scenario.s4.source.driver=org.h2.Driver", "scenario.s4.source.url=jdbc:h2:mem:s4",
                "scenario.s4.orders.full=SELECT 1");
        final AliasFactory factory = new AliasFactory();
        final List<TypedKeyValue<Scenario, String>> list = new ScenarioFactory().getScenarios(factory.getAliases(),
                factory.getDestAliases(), factory.getFileSourceAliases());

        assertEquals(1, list.size());
        final Scenario scenario = list.get(0).getKey();
        assertEquals("s1", scenario.getName());
        assertEquals("* * * * *", list.get(0).getValue());
        assertEquals(List.of("ORDERS_FULL", "ITEMS_FULL"), new ArrayList<>(scenario.getSources().keySet()));
        assertEquals(List.of("ITEMS", "ORDERS"), new ArrayList<>(scenario.getDestinations().keySet()));
    }

    @Test
    public void destinationsMakeTableLoadsCopiesAndZips() throws Exception {
        // orders writes to a table and a folder, items to an undefined destination, and lines to
        // two zipped folders.
        final Scenario scenario = scenarios("destination.db.driver=org.h2.Driver", "destination.db.url=jdbc:h2:mem:db",
                "destination.out.url=/tmp/out", "destination.out.zip.ext=zip",
                "destination.out2.url=/tmp/out2", "destination.out2.zip.ext=zip",
                "scenario.s1.cron=* * * * *",
                "scenario.s1.orders.full=SELECT 1", "scenario.s1.orders.destinations=db,out",
                "scenario.s1.orders.before.sql=DELETE FROM X",
                "scenario.s1.items.full=SELECT 1", "scenario.s1.items.destinations=nowhere",
                "scenario.s1.lines.full=SELECT 1", "scenario.s1.lines.destinations=out,out2").get(0).getKey();

        // Connection names are prefixed with the scenario, as in s1.dest, and the table name is
        // the dataset name as written. The before SQL becomes the one task, dbbeforesql, in pre
        // scope with no connection name.
        final Destination orders = scenario.getDestinations().get("ORDERS");
        assertEquals("s1.dest", orders.getConnectionName());
        assertEquals("orders", orders.getObjectName());
        assertEquals(List.of("dbbeforesql"), new ArrayList<>(orders.getTasks().keySet()));
        assertEquals("pre", task(orders, "dbbeforesql").getScope());
        assertNull(task(orders, "dbbeforesql").getConnectionName());

        // A destination name with no matching alias leaves the destination disabled.
        assertFalse(scenario.getDestinations().get("ITEMS").isEnabled());

        // With two zipping folders there is a single zip task, out_zip, which packs LINES_*.csv.
        // Each folder then gets a copy task, and out2copy sends LINES_*.zip to /tmp/out2/ with the
        // slash added. delete_on_success removes LINES_*.* last. outcopy carries a condition by
        // default.
        final Destination lines = scenario.getDestinations().get("LINES");
        assertEquals(List.of("out_zip", "outcopy", "out2copy", "delete_on_success"),
                new ArrayList<>(lines.getPostTasks().keySet()));
        assertEquals("LINES_*.csv", task(lines, "out_zip").getVariableValue("FILES"));
        assertEquals("LINES_*.zip", task(lines, "out2copy").getVariableValue("FILES"));
        assertEquals("/tmp/out2/", task(lines, "out2copy").getVariableValue("DESTINATION_FOLDER"));
        assertEquals("LINES_*.*", task(lines, "delete_on_success").getVariableValue("FILES"));
        assertNotNull(task(lines, "outcopy").getConditionCode());
    }

    @Test
    public void emptyDatasetsDropTheConditionAndDeltaListsItsPlaceholders() throws Exception {
        // With emptydatasets=true the copy task has no condition. The delta source lists its
        // placeholders as ORDERS_LAST_DATE then ORDERS_HIGH_WATERMARK, which is not the order they
        // appear in the SQL.
        final Scenario scenario = scenarios("destination.out.url=/tmp/out",
                "scenario.s1.cron=* * * * *", "scenario.s1.emptydatasets=true",
                "scenario.s1.orders.full=SELECT 1", "scenario.s1.orders.destinations=out",
                "scenario.s1.orders.delta=SELECT 1 WHERE {ORDERS_HIGH_WATERMARK} > 0 AND '{ORDERS_LAST_DATE}' > ''")
                .get(0).getKey();

        assertNull(task(scenario.getDestinations().get("ORDERS"), "outcopy").getConditionCode());
        assertEquals("ORDERS_LAST_DATE,ORDERS_HIGH_WATERMARK", scenario.getSources().get("ORDERS_DELTA").getUsing());
    }

    @Test
    public void snowflakeCopyIntoAndIgnoredExceptions() throws Exception {
        // With copy.to.snowflake.sql=auto, the stage url's first segment is dropped, so
        // stage/exports/daily gives the pattern 'exports/daily/{FILE}_.*'. The COPY INTO runs on
        // s1.snowflake. The ignore-exception form of the before SQL gets on-exception action 3 and
        // scope "after", unlike the pre scope of a plain JDBC before SQL.
        final Scenario scenario = scenarios("snowflake.url=jdbc:snowflake://account",
                "destination.stage.url=stage/exports/daily", "destination.stage.copy.to.snowflake.sql=auto",
                "scenario.s1.cron=* * * * *", "scenario.s1.orders.full=SELECT 1",
                "scenario.s1.orders.destinations=stage",
                "scenario.s1.orders.before.sql.ignore.exception=DELETE FROM X").get(0).getKey();
        final Destination orders = scenario.getDestinations().get("ORDERS");

        final Task copy = task(orders, "stagesnowflake");
        assertEquals("COPY INTO \"ORDERS\" FROM @STAGING PATTERN = 'exports/daily/{FILE}_.*' "
                + "FILE_FORMAT = (FORMAT_NAME = CSVFORMAT) PURGE = TRUE", copy.getCode());
        assertEquals("s1.snowflake", copy.getConnectionName());
        assertEquals(3, task(orders, "stagebeforesql").getOnExceptionAction());
        assertEquals("after", task(orders, "stagebeforesql").getScope());
    }

    @Test
    public void configsAndRequestsNeedCronAndAnExistingFile() throws Exception {
        // Config a has a cron and config/a.xml, the default file named after it, so it is kept. b
        // has a file but no cron, and c has a cron but no c.xml, so both are dropped. Among
        // requests only r is kept, because q has no cron and p.json does not exist. The kept
        // config stores the absolute path under config.
        AppRoot.write(root, "etl.config.a.cron=* * * * *", "etl.config.b.file=a.xml",
                "etl.config.c.cron=* * * * *",
                "etl.request.r.cron=5000", "etl.request.q.file=r.json", "etl.request.p.cron=5000");
        Files.writeString(root.resolve("config/a.xml"), "<etl/>");
        Files.writeString(root.resolve("config/r.json"), "{\"name\": \"r\"}");

        final List<TypedKeyValue<EtlConfig, String>> configs = new ScenarioFactory().getConfigs();
        assertEquals(1, configs.size());
        assertEquals(root.resolve("config/a.xml").toString(), configs.get(0).getKey().getXmlConfigFileName());

        final List<TypedKeyValue<EtlRequest, String>> requests = new ScenarioFactory().getRequests();
        assertEquals(1, requests.size());
        assertEquals("r", requests.get(0).getKey().getScenario().getName());
    }
}
