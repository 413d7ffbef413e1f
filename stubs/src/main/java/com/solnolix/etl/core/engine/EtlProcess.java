// Stand-in for the ETL framework that the agent runs on, which is not served: runs a scenario's
// SQL into files or tables, on local files and JDBC databases, with its tasks.
package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.connector.FileConnector;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.metadata.GenericMetadataExtractor;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.IntFunction;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class EtlProcess {
    private final Map<String, Connection> connections = new HashMap<>();
    private Map<String, Alias> aliases;
    private ScriptEngine js;

    public void run(final EtlConfig config) throws Exception {
        if (!config.isEnabled()) {
            Logger.log(0, this, "Disabled, not run: " + name(config));
            return;
        }

        if (config.getScenario() == null) {
            // The XML scenario language is not part of this stand-in: the file is only parsed.
            final String root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(config.getXmlConfigFileName())).getDocumentElement().getNodeName();
            Logger.log(0, this, "Ran " + config.getXmlConfigFileName() + ", root element " + root);
            return;
        }

        final Scenario scenario = config.getScenario();
        if (!scenario.isEnabled()) {
            Logger.log(0, this, "Disabled, not run: " + name(config));
            return;
        }

        aliases = config.getAliases();
        try {
            runScenario(scenario);
        } finally {
            for (final Connection connection : connections.values()) connection.close();
            connections.clear();
        }
    }

    private static String name(final EtlConfig config) {
        return config.getScenario() != null ? config.getScenario().getName() : config.getXmlConfigFileName();
    }

    private void runScenario(final Scenario scenario) throws Exception {
        final Date start = new Date();
        scenario.setEtlMetricsTracker(new EtlMetricsTracker());

        for (final Source source : scenario.getSources().values()) {
            if (source.isEnabled() && source.getPostTasks() != null) runTasks(scenario, source.getPostTasks(), null);
        }

        for (final Destination destination : scenario.getDestinations().values()) {
            if (!destination.isEnabled()) continue;

            try {
                runTasks(scenario, destination.getTasks(), "pre");
                if (!destination.isEmpty()) load(scenario, destination, start);
                runTasks(scenario, destination.getPostTasks(), null);
            } catch (final Exception ex) {
                if (destination.getOnExceptionTasks() != null) {
                    for (final Task task : destination.getOnExceptionTasks().values()) {
                        try {
                            runTask(scenario, task);
                        } catch (final Exception taskEx) {
                            Logger.log(3, this, "On-exception task " + task.getName() + " failed", taskEx);
                        }
                    }
                }
                throw ex;
            }
        }
    }

    private void runTasks(final Scenario scenario, final Map<String, Task> tasks, final String scope) throws Exception {
        if (tasks == null) return;

        for (final Task task : tasks.values()) {
            if (scope != null && !scope.equals(task.getScope())) continue;

            try {
                runTask(scenario, task);
            } catch (final Exception ex) {
                if (task.getOnExceptionAction() != 3) throw ex;

                Logger.log(2, this, "Task " + task.getName() + " failed and is passed over", ex);
            }
        }
    }

    private void runTask(final Scenario scenario, final Task task) throws Exception {
        if ("JavaScript".equalsIgnoreCase(task.getConditionLang()) && !Utils.isNothing(task.getConditionCode())) {
            if (js == null) js = new NashornScriptEngineFactory().getScriptEngine();
            final Bindings bindings = js.createBindings();
            bindings.put("scenario", scenario);
            bindings.put("task", task);
            js.eval(task.getConditionCode(), bindings);

            if (!Boolean.TRUE.equals(bindings.get("value"))) return;
        }

        final Connection connection = task.isNoConnection() ? null : connect(
                task.getConnectionName() != null ? task.getConnectionName() : task.getOwner().getConnectionName());

        task.getOnTask().execute(scenario, task, connection);

        if (connection != null && !connection.getAutoCommit()) connection.commit();
    }

    private Connection connect(final String aliasName) throws Exception {
        Connection connection = connections.get(aliasName);
        if (connection != null) return connection;

        final Alias alias = aliases.get(aliasName);
        if (alias == null || Utils.isNothing(alias.getJdbcDriverClass()))
            throw new IllegalStateException("No JDBC connection " + aliasName);

        Class.forName(alias.getJdbcDriverClass());
        final Properties props = new Properties();
        if (alias.getUserId() != null) props.setProperty("user", alias.getUserId());
        if (alias.getPassword() != null) props.setProperty("password", alias.getPassword());

        connection = DriverManager.getConnection(alias.getUrl(), props);
        connections.put(aliasName, connection);

        if (!Utils.isNothing(alias.getInitSql())) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(alias.getInitSql());
            }
        }
        connection.setAutoCommit(alias.isAutoCommit());
        connection.setReadOnly(alias.isReadOnly());

        return connection;
    }

    static String value(final Map<String, Variable> variables, final String name) {
        final Variable variable = variables != null ? variables.get(name) : null;

        return variable != null ? variable.getValue() : null;
    }

    private void load(final Scenario scenario, final Destination destination, final Date start) throws Exception {
        final String name = destination.getName();
        final boolean delta = scenario.getSources().containsKey(name + "_DELTA") &&
                !Utils.isNothing(value(scenario.getVariables(), name + "_LAST_TIMESTAMP")) &&
                !"true".equals(value(destination.getVariables(), "ALWAYSFULL"));
        final Source source = scenario.getSources().get(name + (delta ? "_DELTA" : "_FULL"));

        if (source == null) {
            Logger.log(2, this, "No source for " + name);
            return;
        }

        String sql = source.getSql();
        for (final Variable var : scenario.getVariables().values()) {
            if (var.getValue() != null) sql = sql.replace("{" + var.getName() + "}", var.getValue());
        }

        final Alias alias = aliases.get(destination.getConnectionName());
        final Rows rows;

        try (Statement statement = connect(source.getConnectionName()).createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            rows = new Rows(result, destination.getHighWatermarkField());

            if (Utils.isNothing(alias.getJdbcDriverClass()))
                writeFiles(alias, destination, rows);
            else
                insert(destination, rows);
        }

        scenario.getEtlMetricsTracker().addLoadedRecords(name, rows.count);
        Logger.log(0, this, scenario.getName() + ": " + name + " loaded " + rows.count + " rows");

        setVariable(scenario, name + "_LAST_TIMESTAMP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));
        setVariable(scenario, name + "_LAST_DATE", new SimpleDateFormat("yyyy-MM-dd").format(start));
        setVariable(scenario, name + "_LAST_TIME", new SimpleDateFormat("HH:mm:ss").format(start));
        if (rows.highWatermark != null) setVariable(scenario, name + "_HIGH_WATERMARK", rows.highWatermark.toString());
    }

    private static void setVariable(final Scenario scenario, final String name, final String value) {
        Variable var = scenario.getVariables().get(name);

        if (var == null) {
            var = new Variable();
            var.setName(name);
            scenario.addVariable(var);
        }

        var.setValue(value);
    }

    private void writeFiles(final Alias alias, final Destination destination, final Rows rows) throws Exception {
        final Map<String, String> params = new HashMap<>();
        for (final String param : Utils.makeString(alias.getParams()).split(";")) {
            final int eq = param.indexOf('=');
            if (eq > 0) params.put(param.substring(0, eq).trim(), param.substring(eq + 1));
        }

        final int maxRows = Utils.str2Int(params.get("maxrowsinfile"), 0);
        final FileConnector connector = (FileConnector) Class.forName(alias.getConnectorClassName())
                .getDeclaredConstructor().newInstance();
        final File folder = new File(FilenameUtils.getFullPath(alias.getUrl()));
        folder.mkdirs();
        final String base = FilenameUtils.getBaseName(destination.getOwnerName()) + "_" +
                new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        final String ext = "." + FilenameUtils.getExtension(destination.getOwnerName());
        final IntFunction<File> partFile = n -> new File(folder, base + (n == 0 ? "" : "_" + n) + ext);

        final List<Object[]> chunk = new ArrayList<>();
        int part = 0;
        Object[] row;

        while ((row = rows.next()) != null) {
            chunk.add(row);

            if (chunk.size() == maxRows) {
                connector.write(partFile.apply(part++), rows.columns, chunk, params);
                chunk.clear();
            }
        }

        if (!chunk.isEmpty() || part == 0)
            connector.write(partFile.apply(part), rows.columns, chunk, params);
    }

    private void insert(final Destination destination, final Rows rows) throws Exception {
        final String action = value(destination.getVariables(), "DEST_LOAD_ACTION_VAR");
        final boolean merge = "merge".equalsIgnoreCase(action);

        if (!Utils.isNothing(action) && !merge && !"insert".equalsIgnoreCase(action))
            throw new IllegalArgumentException("Unsupported load action " + action + " for " + destination.getName());

        final Connection connection = connect(destination.getConnectionName());
        final String table = destination.getObjectName();

        if (!Utils.isNothing(destination.getMetadataExtractorClass()))
            ((GenericMetadataExtractor) Class.forName(destination.getMetadataExtractorClass())
                    .getDeclaredConstructor().newInstance()).createTable(connection, table, rows.metaData);

        final String[] keys = merge ? Utils.makeString(destination.getLoadKey()).split(",") : new String[0];
        final int[] keyIndexes = new int[keys.length];
        String delete = "DELETE FROM " + table + " WHERE ";
        for (int k = 0; k < keys.length; k++) {
            keyIndexes[k] = rows.indexOf(keys[k].trim());
            delete += (k > 0 ? " AND " : "") + keys[k].trim() + " = ?";
        }

        final String insert = "INSERT INTO " + table + " (" + String.join(", ", rows.columns) + ") VALUES (" +
                "?, ".repeat(rows.columns.length - 1) + "?)";
        final int window = destination.getBatchWindow() > 0 ? destination.getBatchWindow() : 100;

        try (PreparedStatement deletes = merge ? connection.prepareStatement(delete) : null;
             PreparedStatement inserts = connection.prepareStatement(insert)) {
            Object[] row;
            int pending = 0;

            while ((row = rows.next()) != null) {
                for (int k = 0; k < keys.length; k++) deletes.setObject(k + 1, row[keyIndexes[k]]);
                if (merge) deletes.addBatch();

                for (int i = 0; i < row.length; i++) inserts.setObject(i + 1, row[i]);
                inserts.addBatch();

                if (++pending == window) {
                    if (merge) deletes.executeBatch();
                    inserts.executeBatch();
                    pending = 0;
                }
            }

            if (pending > 0) {
                if (merge) deletes.executeBatch();
                inserts.executeBatch();
            }
        }

        if (!connection.getAutoCommit()) connection.commit();
    }

    /**
     * Reads a result row by row, counting the rows and keeping the largest high-watermark value.
     */
    private static class Rows {
        private final ResultSet result;
        private final ResultSetMetaData metaData;
        private final String[] columns;
        private final int watermarkIndex;
        private long count;
        private Comparable<Object> highWatermark;

        Rows(final ResultSet result, final String watermarkField) throws Exception {
            this.result = result;
            metaData = result.getMetaData();
            columns = new String[metaData.getColumnCount()];
            for (int i = 0; i < columns.length; i++) columns[i] = metaData.getColumnLabel(i + 1);
            watermarkIndex = Utils.isNothing(watermarkField) ? -1 : indexOf(watermarkField);
        }

        int indexOf(final String column) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equalsIgnoreCase(column)) return i;
            }

            throw new IllegalArgumentException("No column " + column + " in the result");
        }

        @SuppressWarnings("unchecked")
        Object[] next() throws Exception {
            if (!result.next()) return null;

            final Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) row[i] = result.getObject(i + 1);
            count++;

            if (watermarkIndex >= 0 && row[watermarkIndex] != null &&
                    (highWatermark == null || highWatermark.compareTo(row[watermarkIndex]) < 0))
                highWatermark = (Comparable<Object>) row[watermarkIndex];

            return row;
        }
    }
}
