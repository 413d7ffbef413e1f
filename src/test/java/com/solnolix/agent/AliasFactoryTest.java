/*
 * Builds aliases with AliasFactory from system.properties written to a temporary app root. The
 * tests check the defaults and parameters of the dest alias for the csv and json formats, and that
 * the snowflake and monitor aliases appear only when their required keys are set. They also check
 * that named destinations without a driver become file transports, and that file sources move
 * files by default.
 */
package com.solnolix.agent;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.connector.text.TextConnector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AliasFactoryTest {
    @TempDir
    Path root;

    @Test
    public void destinationFormatDefaultsToCsvAndTakesTheRowLimit() throws Exception {
        // With only a row limit, dest uses the text connector, csv files under the data folder,
        // fixed delimiter settings, and the limit appended as maxrowsinfile=500.
        AppRoot.write(root, "format.max.rows.in.file=500");
        Alias dest = new AliasFactory().getAliases().get("dest");
        assertEquals(TextConnector.class.getName(), dest.getConnectorClassName());
        assertEquals("{app.root.data}/*.csv", dest.getUrl());
        assertEquals("delimiter=,;charseparator=\";metadata=false;firstrow=false;skipempty=true;maxrowsinfile=500",
                dest.getParams());

        // A custom connector changes the file extension to json and replaces the default
        // parameters with its own, with the row limit still appended.
        AppRoot.write(root, "format.connector=" + JsonConnector.class.getName(), "format.connector.params=a=1",
                "format.max.rows.in.file=500");
        dest = new AliasFactory().getAliases().get("dest");
        assertEquals("{app.root.data}/*.json", dest.getUrl());
        assertEquals("a=1;maxrowsinfile=500", dest.getParams());
    }

    @Test
    public void snowflakeNeedsItsUrlAndMonitorItsDriverAndUrl() throws Exception {
        // A monitor driver without a url is not enough for a monitor alias, and without
        // snowflake.url there is no snowflake alias.
        AppRoot.write(root, "monitor.driver=org.h2.Driver");
        Map<String, Alias> aliases = new AliasFactory().getAliases();
        assertFalse(aliases.containsKey("snowflake"));
        assertFalse(aliases.containsKey("monitor"));

        AppRoot.write(root, "snowflake.url=jdbc:snowflake://account", "monitor.driver=org.h2.Driver",
                "monitor.url=jdbc:h2:mem:monitor");
        aliases = new AliasFactory().getAliases();
        // The snowflake driver class is filled in from the url alone, and auto-commit is on.
        assertEquals("com.snowflake.client.jdbc.SnowflakeDriver", aliases.get("snowflake").getJdbcDriverClass());
        assertTrue(aliases.get("snowflake").isAutoCommit());
        assertEquals("jdbc:h2:mem:monitor", aliases.get("monitor").getUrl());
    }

    @Test
    public void destinationsWithoutDriverAreFilesAndFileSourcesMoveByDefault() throws Exception {
        // The out destination has no driver, so it gets transport "file"; db has a driver, so its
        // transport is null. Source "in" sets no action and therefore gets "move".
        AppRoot.write(root, "destination.out.url=/tmp/out", "destination.db.driver=org.h2.Driver",
                "destination.db.url=jdbc:h2:mem:db", "file.source.in.url=/tmp/in/*.csv");
        final AliasFactory factory = new AliasFactory();

        assertEquals("file", factory.getDestAliases().get("out").getKey().getTransport());
        final Alias db = factory.getDestAliases().get("db").getKey();
        assertNull(db.getTransport());
        assertEquals("org.h2.Driver", db.getJdbcDriverClass());
        assertEquals("move", factory.getFileSourceAliases().get("in").getValue().get("action"));
    }
}
