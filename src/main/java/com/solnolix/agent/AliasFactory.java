/*
 * Builds connection aliases for the agent from the system properties held by SystemConfig.
 * getAliases assembles the default source and destination aliases, plus snowflake and monitor
 * aliases when they are configured. getDestAliases and getFileSourceAliases turn each group of
 * "destination.<name>.*" or "file.source.<name>.*" properties into an Alias paired with a map of
 * extra settings. Missing required values are logged rather than thrown, so callers can receive
 * partly filled aliases. Each call rereads the properties and returns a new map.
 */
package com.solnolix.agent;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.connector.text.TextConnector;
import com.solnolix.etl.connector.xml.XmlObjectConnector;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AliasFactory {
    /**
     * The source.* keys feed the default source alias. Several public constants are the keys of
     * the extra-settings maps returned by getDestAliases and getFileSourceAliases.
     */
    public static final String SOURCE_JDBC_DRIVER_PROP = "source.driver";
    public static final String SOURCE_URL_PROP = "source.url";
    public static final String SOURCE_USERID_PROP = "source.userid";
    public static final String SOURCE_PASSWORD_PROP = "source.password";
    public static final String SOURCE_PARAMS_PROP = "source.params";
    public static final String SOURCE_INIT_SQL_PROP = "source.init.sql";
    public static final String SOURCE_AUTO_COMMIT_PROP = "source.auto.commit";
    public static final String SOURCE_READONLY_PROP = "source.readonly";
    /**
     * Per-destination and per-file-source keys take the form "<prefix>.<name>.<suffix>", built
     * from these prefixes and the suffix constants below, e.g. "destination.dw.url".
     */
    private static final String DESTINATION_PROP = "destination";
    private static final String FILE_SOURCE_PROP = "file.source";
    private static final String TRANSPORT_PROP = "transport";
    private static final String URL_PROP = "url";
    private static final String DRIVER_PROP = "driver";
    private static final String USERID_PROP = "userid";
    private static final String PASSWORD_PROP = "password";
    private static final String PARAMS_PROP = "params";
    private static final String INIT_SQL_PROP = "init.sql";
    private static final String AUTO_COMMIT_PROP = "auto.commit";
    private static final String READ_ONLY_PROP = "readonly";
    /**
     * This name is not read as a property. getAliases uses it as the parameter name it appends to
     * the destination connector params.
     */
    public static final String MAX_ROWS_IN_FILE_PROP = "maxrowsinfile";
    public static final String DESTINATION_ZIP_EXT_PROP = "zip.ext";
    public static final String THREADS_PROP = "max.number.of.threads";
    public static final String DESTINATION_COPY_TO_PROP = "copy.to.snowflake.sql";
    public static final String DESTINATION_FOLDER_PROP = "folder";
    public static final String ACTION_PROP = "action";
    public static final String ALLOW_DUPS_PROP = "allow.dups";
    public static final String DESTINATION_CONNECTOR_PROP = "format.connector";
    public static final String DESTINATION_CONNECTOR_PARAMS_PROP = "format.connector.params";
    public static final String DESTINATION_CONNECTOR_MAX_ROWS = "format.max.rows.in.file";
    private static final String SNOWFLAKE_URL_PROP = "snowflake.url";
    private static final String SNOWFLAKE_USERID_PROP = "snowflake.userid";
    private static final String SNOWFLAKE_PASSWORD_PROP = "snowflake.password";
    private static final String MONITOR_JDBC_DRIVER_PROP = "monitor.driver";
    private static final String MONITOR_URL_PROP = "monitor.url";
    private static final String MONITOR_USERID_PROP = "monitor.userid";
    private static final String MONITOR_PASSWORD_PROP = "monitor.password";
    private static final String MONITOR_PARAMS_PROP = "monitor.params";
    private static final String MONITOR_INIT_SQL_PROP = "monitor.init.sql";
    private static final String MONITOR_AUTO_COMMIT_PROP = "monitor.auto.commit";
    public static final String MONITOR_ETL_DRIVER_PROP = "monitor.etldriver";
    private static final String SOURCE_JDBC_DRIVER_NOT_SET = "Default Source JDBC driver not set";
    private static final String SOURCE_URL_NOT_SET = "Default Source URL not set";
    private static final String SNOWFLAKE_URL_NOT_SET = "Snowflake URL not set";
    private static final String NO_DESTINATIONS_FOUND = "No default destination have been found";
    private static final String NO_FILE_SOURCE_FOUND = "No files sources have been found";
    private static final String NO_CONFIGURED_DESTINATIONS_FOUND = "No fully configured destinations have been found";
    private static final String URL_NOT_SET = "URL for %1 not set";
    /**
     * Used as the destination URL, together with DEF_CSV_PARAMS, when no format connector class is
     * configured.
     */
    private static final String DEF_CSV_URL = "{app.root.data}/*.csv";
    /**
     * Params are semicolon-separated name=value pairs; the max-rows setting is appended in the
     * same form.
     */
    private static final String DEF_CSV_PARAMS = "delimiter=,;charseparator=\";metadata=false;firstrow=false;skipempty=true";
    private static final String DEF_SNOWFLAKE_DRIVER = "com.snowflake.client.jdbc.SnowflakeDriver";
    public static final String SNOWFLAKE_CONNECTION_NAME = "snowflake";
    public static final String MONITOR_CONNECTION_NAME = "monitor";
    /**
     * Maps a connector class name to its default file URL pattern. A configured class missing from
     * this map gets a null destination URL in getAliases. The map is static and non-final, so it
     * is shared across all instances.
     */
    public static Map<String, String> DEF_URLS = new HashMap<>();

    static {
        DEF_URLS.put(TextConnector.class.getName(), DEF_CSV_URL);
        DEF_URLS.put(JsonConnector.class.getName(), "{app.root.data}/*.json");
        DEF_URLS.put(XmlObjectConnector.class.getName(), "{app.root.data}/*.xml");
    }

    /**
     * Source and destination aliases are always put. Snowflake is added only when its URL is set,
     * and monitor only when both its driver and URL are set.
     */
    public Map<String, Alias> getAliases() {
        final Map<String, Alias> aliases = new HashMap<>();

        final Map<String, String> props = SystemConfig.instance().getSystemProperties();

        final Alias source = new Alias();
        source.setName(EtlConfig.SOURCE_CONNECTION_NAME);
        source.setJdbcDriverClass(props.get(SOURCE_JDBC_DRIVER_PROP));
        // A missing source driver or URL is only logged at level 0, and the alias is still
        // returned with those fields empty.
        if (Utils.isNothing(source.getJdbcDriverClass())) {
            Logger.log(0, IntegrationAgent.class, SOURCE_JDBC_DRIVER_NOT_SET);
        }

        source.setUrl(props.get(SOURCE_URL_PROP));
        if (Utils.isNothing(source.getUrl())) {
            Logger.log(0, IntegrationAgent.class, SOURCE_URL_NOT_SET);
        }

        source.setInitSql(props.get(SOURCE_INIT_SQL_PROP));
        // Auto-commit and read-only both default to false for the source.
        source.setAutoCommit(Utils.str2Bool(props.get(SOURCE_AUTO_COMMIT_PROP), false));
        source.setReadOnly(Utils.str2Bool(props.get(SOURCE_READONLY_PROP), false));
        source.setUserId(props.get(SOURCE_USERID_PROP));
        source.setPassword(props.get(SOURCE_PASSWORD_PROP));
        source.setParams(props.get(SOURCE_PARAMS_PROP));

        final Alias dest = new Alias();
        dest.setName(EtlConfig.DEST_CONNECTION_NAME);
        dest.setConnectorClassName(props.get(DESTINATION_CONNECTOR_PROP));

        if (Utils.isNothing(dest.getConnectorClassName())) {
            dest.setConnectorClassName(TextConnector.class.getName());
            dest.setParams(DEF_CSV_PARAMS);
            dest.setUrl(DEF_CSV_URL);
        } else {
            dest.setParams(props.get(DESTINATION_CONNECTOR_PARAMS_PROP));
            dest.setUrl(DEF_URLS.get(dest.getConnectorClassName()));
        }

        // Example: format.max.rows.in.file=1000 with the default CSV params gives
        // "...;skipempty=true;maxrowsinfile=1000". With no params, the result is just
        // "maxrowsinfile=1000".
        String maxRows = props.get(DESTINATION_CONNECTOR_MAX_ROWS);
        if (!Utils.isNothing(maxRows)) {
            maxRows = MAX_ROWS_IN_FILE_PROP + "=" + maxRows;
            dest.setParams(Utils.isNothing(dest.getParams()) ? maxRows : dest.getParams() + ";" + maxRows);
        }

        aliases.put(EtlConfig.SOURCE_CONNECTION_NAME, source);
        aliases.put(EtlConfig.DEST_CONNECTION_NAME, dest);

        // The snowflake alias always uses the fixed driver class with auto-commit on, and only the
        // URL and credentials come from properties.
        if (!Utils.isNothing(props.get(SNOWFLAKE_URL_PROP))) {
            final Alias snowflake = new Alias();
            snowflake.setName(SNOWFLAKE_CONNECTION_NAME);
            snowflake.setJdbcDriverClass(DEF_SNOWFLAKE_DRIVER);
            snowflake.setUrl(props.get(SNOWFLAKE_URL_PROP));
            snowflake.setUserId(props.get(SNOWFLAKE_USERID_PROP));
            snowflake.setPassword(props.get(SNOWFLAKE_PASSWORD_PROP));
            snowflake.setAutoCommit(true);

            aliases.put(SNOWFLAKE_CONNECTION_NAME, snowflake);
        } else {
            Logger.log(0, IntegrationAgent.class, SNOWFLAKE_URL_NOT_SET);
        }

        final Alias monitor = new Alias();
        monitor.setName(MONITOR_CONNECTION_NAME);
        monitor.setJdbcDriverClass(props.get(MONITOR_JDBC_DRIVER_PROP));

        // The monitor is optional: without a driver or URL the method returns early, silently
        // leaving the monitor out.
        if (Utils.isNothing(monitor.getJdbcDriverClass())) return aliases;

        monitor.setUrl(props.get(MONITOR_URL_PROP));
        if (Utils.isNothing(monitor.getUrl())) return aliases;

        monitor.setUserId(props.get(MONITOR_USERID_PROP));
        monitor.setPassword(props.get(MONITOR_PASSWORD_PROP));
        monitor.setParams(props.get(MONITOR_PARAMS_PROP));
        monitor.setInitSql(props.get(MONITOR_INIT_SQL_PROP));
        // Unlike the source, monitor auto-commit defaults to true.
        monitor.setAutoCommit(Utils.str2Bool(props.get(MONITOR_AUTO_COMMIT_PROP), true));

        aliases.put(MONITOR_CONNECTION_NAME, monitor);

        return aliases;
    }

    /**
     * The LinkedHashMap keeps the order in which groupByProperties returns the destination names.
     */
    public Map<String, TypedKeyValue<Alias, Map<String, String>>> getDestAliases() {
        final Map<String, TypedKeyValue<Alias, Map<String, String>>> aliases = new LinkedHashMap<>();

        final Map<String, String> props = SystemConfig.instance().getSystemProperties();

        final Map<String, List<String>> dests = Utils.groupByProperties(props, DESTINATION_PROP, '.');

        if (dests.isEmpty()) {
            Logger.log(0, IntegrationAgent.class, NO_DESTINATIONS_FOUND);

            return aliases;
        }

        // Each group key is a destination name; for example, "destination.dw.url" and
        // "destination.dw.driver" both belong to "dw".
        for (final String destName : dests.keySet()) {
            final Alias destAlias = new Alias();
            destAlias.setName(destName);
            destAlias.setUrl(props.get(DESTINATION_PROP + '.' + destName + '.' + URL_PROP));
            // A missing URL is only logged; the alias is still added.
            if (Utils.isNothing(destAlias.getUrl())) {
                Logger.log(0, IntegrationAgent.class, Utils.format(URL_NOT_SET,
                        new String[]{destName}));
            }
            destAlias.setInitSql(props.get(DESTINATION_PROP + '.' + destName + '.' + INIT_SQL_PROP));

            final String driver = props.get(DESTINATION_PROP + '.' + destName + '.' + DRIVER_PROP);

            // With a driver, this is a JDBC destination. Without one, it uses a transport,
            // defaulting to "file" when "destination.<name>.transport" is unset.
            if (Utils.isNothing(driver)) {
                destAlias.setTransport(props.get(DESTINATION_PROP + '.' + destName + '.' + TRANSPORT_PROP));
                if (Utils.isNothing(destAlias.getTransport()))
                    destAlias.setTransport("file");
            } else
                destAlias.setJdbcDriverClass(driver);

            destAlias.setParams(props.get(DESTINATION_PROP + '.' + destName + '.' + PARAMS_PROP));
            destAlias.setAutoCommit(Utils.str2Bool(props.get(DESTINATION_PROP + '.' + destName +
                    '.' + AUTO_COMMIT_PROP), false));
            destAlias.setReadOnly(Utils.str2Bool(props.get(DESTINATION_PROP + '.' + destName +
                    '.' + READ_ONLY_PROP), false));
            destAlias.setUserId(props.get(DESTINATION_PROP + '.' + destName + '.' + USERID_PROP));
            destAlias.setPassword(props.get(DESTINATION_PROP + '.' + destName + '.' + PASSWORD_PROP));

            // All four extra keys are always put, with a null value when the property is absent.
            // Callers must therefore check the value, not containsKey.
            final Map<String, String> additionalProps = new HashMap<>();
            final TypedKeyValue<Alias, Map<String, String>> aliasAndProps = new TypedKeyValue<>(destAlias,
                    additionalProps);

            additionalProps.put(DESTINATION_ZIP_EXT_PROP, props.get(DESTINATION_PROP + '.' + destName + '.' +
                    DESTINATION_ZIP_EXT_PROP));

            additionalProps.put(THREADS_PROP, props.get(DESTINATION_PROP + '.' + destName + '.' +
                    THREADS_PROP));

            additionalProps.put(DESTINATION_COPY_TO_PROP,
                    props.get(DESTINATION_PROP + '.' + destName + '.' + DESTINATION_COPY_TO_PROP));

            additionalProps.put(DESTINATION_FOLDER_PROP,
                    props.get(DESTINATION_PROP + '.' + destName + '.' + DESTINATION_FOLDER_PROP));

            aliases.put(destName, aliasAndProps);
        }

        if (dests.isEmpty()) {
            Logger.log(3, IntegrationAgent.class, NO_CONFIGURED_DESTINATIONS_FOUND);
        }

        return aliases;
    }

    /**
     * Follows the same pattern as getDestAliases, but for "file.source.<name>.*" groups, which
     * never take a JDBC driver.
     */
    public Map<String, TypedKeyValue<Alias, Map<String, String>>> getFileSourceAliases() {
        final Map<String, TypedKeyValue<Alias, Map<String, String>>> aliases = new LinkedHashMap<>();

        final Map<String, String> props = SystemConfig.instance().getSystemProperties();

        final Map<String, List<String>> sources = Utils.groupByProperties(props, FILE_SOURCE_PROP, '.');

        if (sources.isEmpty()) {
            Logger.log(0, IntegrationAgent.class, NO_FILE_SOURCE_FOUND);

            return aliases;
        }

        for (final String sourceName : sources.keySet()) {
            final Alias sourceAlias = new Alias();
            sourceAlias.setName(sourceName);
            sourceAlias.setUrl(props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' + URL_PROP));
            if (Utils.isNothing(sourceAlias.getUrl())) {
                Logger.log(0, IntegrationAgent.class, Utils.format(URL_NOT_SET,
                        new String[]{sourceName}));
            }
            // The transport defaults to "file" when it is not configured.
            sourceAlias.setTransport(props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    TRANSPORT_PROP));
            if (Utils.isNothing(sourceAlias.getTransport()))
                sourceAlias.setTransport("file");
            sourceAlias.setParams(props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    PARAMS_PROP));
            sourceAlias.setUserId(props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    USERID_PROP));
            sourceAlias.setPassword(props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    PASSWORD_PROP));

            final Map<String, String> additionalProps = new HashMap<>();
            final TypedKeyValue<Alias, Map<String, String>> aliasAndProps = new TypedKeyValue<>(sourceAlias,
                    additionalProps);

            // The thread count is stored as the raw string, which may be null; parsing is left to
            // the caller.
            additionalProps.put(THREADS_PROP, props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    THREADS_PROP));

            String action = props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    ACTION_PROP);

            // The action defaults to "move", so the ACTION_PROP entry always has a value.
            if (Utils.isNothing(action)) action = "move";

            additionalProps.put(ACTION_PROP, action);

            // allow.dups is stored as the raw string, or null when unset.
            additionalProps.put(ALLOW_DUPS_PROP, props.get(FILE_SOURCE_PROP + '.' + sourceName + '.' +
                    ALLOW_DUPS_PROP));

            aliases.put(sourceName, aliasAndProps);
        }

        return aliases;
    }
}
