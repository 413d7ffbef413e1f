/*
 * Builds the agent's ETL work from flat system properties. getConfigs and getRequests turn
 * "etl.config.*" and "etl.request.*" entries into EtlConfig and EtlRequest objects, each paired
 * with its cron pattern. getScenarios assembles whole Scenario objects from
 * "scenario.<name>.<dataset>.*" keys: for each dataset it creates full and delta sources, calls
 * getDestination for the load target, and attaches zip, copy, delete and SQL tasks, the SQL ones
 * through updateBeforeAndAfterSqlTasks. The caller's alias map is shared state: base connections
 * are read from it, and the per-scenario and per-dataset connection copies built here are written
 * back into it. Entries that lack required settings are logged and skipped instead of failing the
 * whole run.
 */
package com.solnolix.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnolix.agent.etl.model.EtlServiceRequest;
import com.solnolix.agent.etl.util.MappingUtils;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Block;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Source;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.task.common.FileManagerTask;
import com.solnolix.etl.core.task.common.SqlTask;
import com.solnolix.etl.core.task.snowflake.CopyIntoTableTask;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.metadata.GenericMetadataExtractor;
import com.solnolix.io.FileProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Property keys follow the pattern prefix, dot, name, dot, setting. With scenario "sales" and
 * dataset "orders", the rank is read from "scenario.sales.orders.rank", while scenario-wide
 * settings such as cron sit one level up, at "scenario.sales.cron".
 */
public class ScenarioFactory {
    private static final String SCENARIO_PROP = "scenario";
    private static final String ETL_CONFIG_PROP = "etl.config";
    private static final String ETL_REQUEST_PROP = "etl.request";
    private static final String FILE_PROP = "file";
    private static final String FULL_PROP = "full";
    private static final String DELTA_PROP = "delta";
    private static final String PARALLEL_PROP = "parallel";
    private static final String CRON_PROP = "cron";
    private static final String ENABLED_PROP = "enabled";
    private static final String DESTINATIONS_PROP = "destinations";
    private static final String SOURCE_PROP = "source";
    private static final String HIGH_WATERMARK_FIELD_PROP = "high.watermark.field";
    private static final String TABLE_PROP = "table";
    private static final String SOURCE_TABLE_PROP = "sourcetable";
    private static final String ACTION_PROP = "action";
    /**
     * Name of the destination block variable that carries a non-insert load action. getDestination
     * sets it, together with the load key.
     */
    public static final String DEST_LOAD_ACTION_VAR = "DEST_LOAD_ACTION_VAR";
    private static final String RANK_PROP = "rank";
    private static final String KEYS_PROP = "keys";
    private static final String BATCH_WINDOW_PROP = "window";
    private static final String ETL_DRIVER_PROP = "etldriver";
    private static final String SOURCE_ETL_DRIVER_PROP = "sourceetldriver";
    private static final String CREATE_TABLE_PROP = "create.table";
    private static final String CREATE_INDEXES_PROP = "create.indexes";
    /**
     * Both spellings are accepted per dataset. When either is true, or when the data comes from a
     * file source, getDestination adds the block variable ALWAYSFULL with the value "true".
     */
    public static final String ALWAYSFULL_PROP = "alwaysfull";
    public static final String ALWAYS_FULL_PROP = "always.full";
    /**
     * Per-scenario switch, in either spelling. When it is true, getScenarios hands a null
     * condition code instead of CONDITION_CODE to every task it builds.
     */
    private static final String COPY_EMPTY_PROP = "emptydatasets";
    private static final String COPY_EMPTY_DOT_PROP = "empty.datasets";

    /**
     * Checked before beforesql and before.sql, so an update SQL takes precedence as the
     * before-load SQL task's code.
     */
    private static final String UPDATE_SQL_PROP = "updatesnowflakesql";
    private static final String UPDATE_DOT_SQL_PROP = "update.snowflake.sql";

    private static final String BEFORE_SQL_PROP = "beforesql";
    private static final String AFTER_SQL_PROP = "aftersql";
    private static final String BEFORE_DOT_SQL_PROP = "before.sql";
    private static final String AFTER_DOT_SQL_PROP = "after.sql";
    private static final String SNOWFLAKE_KEY = "snowflake";

    private static final String NO_CONFIGURED_SCENARIOS_FOUND = "No configured scenarios have been found";
    /**
     * Message templates use a %1 placeholder, which Utils.format fills from a one-element array.
     */
    private static final String SQL_NOT_FOUND = "SQL for the source %1 not defined";
    private static final String NO_DATASETS_FOUND = "No datasets have been found for the scenario %1";
    private static final String CRON_NOT_FOUND = "Scheduling pattern not found for the scenario %1";
    private static final String CONFIG_CRON_NOT_FOUND = "Scheduling pattern not found for the config %1";
    private static final String REQUEST_CRON_NOT_FOUND = "Scheduling pattern not found for the request %1";
    private static final String CONFIG_FILE_NOT_FOUND = "Configuration file %1 does not exist";
    private static final String REQUEST_FILE_NOT_FOUND = "Request file %1 does not exist";
    private static final String DESTINATIONS_NOT_FOUND = "Destination(s) %1 not found";
    private static final String SOURCE_JDBC_DRIVER_NOT_SET = "JDBC driver not set for the %1";
    private static final String SOURCE_URL_NOT_SET = "URL not set for the %1";
    private static final String SNOWFLAKE_CONNECTION_NOT_FOUND = "Snowflake connectionnot not found for the data set %1";

    /**
     * Suffix for full-load source names, "_FULL". Dataset "orders" yields the source
     * "ORDERS_FULL".
     */
    public static final String FULL = "_" + FULL_PROP.toUpperCase();

    /**
     * Suffix for delta-load source names, "_DELTA", so "orders" yields "ORDERS_DELTA".
     */
    public static final String DELTA = "_" + DELTA_PROP.toUpperCase();

    /**
     * Suffixes for per-destination scenario variables. getScenarios declares NAME_LAST_TIMESTAMP
     * and its three siblings for every destination. It also lists those that appear as {NAME_...}
     * placeholders in the delta SQL in the delta source's using attribute.
     */
    public static final String LAST_TIMESTAMP = "LAST_TIMESTAMP";
    public static final String LAST_DATE = "LAST_DATE";
    public static final String LAST_TIME = "LAST_TIME";
    public static final String HIGH_WATERMARK = "HIGH_WATERMARK";

    /**
     * Template used when copy.to.snowflake.sql is "auto". updateBeforeAndAfterSqlTasks fills
     * {TABLE} and {FOLDER}, and leaves {FILE} in the text.
     */
    private static final String DEF_COPY_TO_SQL = "COPY INTO \"{TABLE}\" FROM @STAGING" +
            " PATTERN = '{FOLDER}{FILE}_.*' FILE_FORMAT = (FORMAT_NAME = CSVFORMAT) PURGE = TRUE";

    /**
     * JavaScript condition evaluated with a scenario and a task in scope. It yields true only when
     * the scenario has a metrics tracker and the loaded-record count for the task owner's name is
     * non-null and above zero. This ties each guarded task to the records loaded by the
     * destination that owns it.
     */
    private static final String CONDITION_CODE =
            "var value; " +
           "var tracker = scenario.getEtlMetricsTracker(); " +
            "if (tracker == null) { "  +
            "   value = false; " +
            "} else { " +
            "   var loaded = tracker.getCurrentNumberOfLoadedRecords(task.getOwner().getName());" +
                 "    value = loaded != null ? loaded > 0 : false;" +
            "}";

    /**
     * Names directly under scenario.<name> that are scenario-level settings or key prefixes rather
     * than datasets; getScenarios skips them while iterating dataset groups. Prefix entries such
     * as "source" and "format" cover keys like scenario.sales.source.url and
     * scenario.sales.format.connector.
     */
    private static final Set<String> EXCLUDE_NAMES = new HashSet<>();

    static {
        EXCLUDE_NAMES.add(CRON_PROP);
        EXCLUDE_NAMES.add(DESTINATIONS_PROP);
        EXCLUDE_NAMES.add(HIGH_WATERMARK_FIELD_PROP);
        EXCLUDE_NAMES.add(SOURCE_TABLE_PROP);
        EXCLUDE_NAMES.add(TABLE_PROP);
        EXCLUDE_NAMES.add(ALWAYSFULL_PROP);
        EXCLUDE_NAMES.add(ALWAYS_FULL_PROP);
        EXCLUDE_NAMES.add(UPDATE_SQL_PROP);
        EXCLUDE_NAMES.add(UPDATE_DOT_SQL_PROP);
        EXCLUDE_NAMES.add(BEFORE_SQL_PROP);
        EXCLUDE_NAMES.add(AFTER_SQL_PROP);
        EXCLUDE_NAMES.add(BEFORE_DOT_SQL_PROP);
        EXCLUDE_NAMES.add(AFTER_DOT_SQL_PROP);
        // The ignore-exception variants are listed as well, because getProperty probes that
        // suffix.
        EXCLUDE_NAMES.add(BEFORE_DOT_SQL_PROP + ".ignore.exception");
        EXCLUDE_NAMES.add(AFTER_DOT_SQL_PROP + ".ignore.exception");
        EXCLUDE_NAMES.add(PARALLEL_PROP);
        EXCLUDE_NAMES.add(SOURCE_PROP);
        EXCLUDE_NAMES.add("format");
        EXCLUDE_NAMES.add(COPY_EMPTY_PROP);
        EXCLUDE_NAMES.add(COPY_EMPTY_DOT_PROP);
        EXCLUDE_NAMES.add(ACTION_PROP);
        EXCLUDE_NAMES.add(KEYS_PROP);
        EXCLUDE_NAMES.add(BATCH_WINDOW_PROP);
        EXCLUDE_NAMES.add(ETL_DRIVER_PROP);
        EXCLUDE_NAMES.add(SOURCE_ETL_DRIVER_PROP);
        EXCLUDE_NAMES.add(CREATE_TABLE_PROP);
        EXCLUDE_NAMES.add(CREATE_INDEXES_PROP);
        EXCLUDE_NAMES.add(RANK_PROP);
    }

    /**
     * Creates the block's variable map on first use and stores the variable keyed by its name, so
     * callers need not check for a null map.
     */
    private void addVarToBlock(Block block, String name, String value) {
        Variable var = new Variable();
        var.setName(name);
        var.setValue(value);

        if (block.getVariables() == null)
            block.setVariables(new ListHashMap<>());

        block.getVariables().put(name, var);
    }

    /**
     * Unlike addVarToBlock, this delegates storage to Task.addVariable. A null value is passed
     * through as is, which the FILE variables below rely on.
     */
    private void addVarToTask(Task task, String name, String value) {
        Variable var = new Variable();
        var.setName(name);
        var.setValue(value);
        task.addVariable(var);
    }

    /**
     * Tries each name in order, first prefix+name and then prefix+name+".ignore.exception". It
     * returns the first value Utils.isNothing does not reject, with a flag telling whether the
     * ignore-exception key supplied it. Example with names beforesql and before.sql: if
     * "p.beforesql" is unset and "p.beforesql.ignore.exception" is set, the result is (value,
     * true) before "p.before.sql" is ever read. It never returns null; with no names or no match
     * the key is null and the flag false.
     */
    private TypedKeyValue<String, Boolean> getProperty(Map<String, String> props, String prefix, String ... names) {
        if (names == null || names.length == 0)
            return new TypedKeyValue<>(null, false);

        for (String name : names) {
            String value = props.get(prefix + name);

            if (!Utils.isNothing(value)) {
                return new TypedKeyValue<>(value, false);
            }

            value = props.get(prefix + name + ".ignore.exception");
            if (!Utils.isNothing(value)) {
                return new TypedKeyValue<>(value, true);
            }
        }

        return new TypedKeyValue<>(null, false);
    }

    /**
     * Builds the Destination for one dataset and pairs it with its rank. A destination alias
     * without a JDBC driver class is a file target written under the scenario's data folder; any
     * other alias is a table load. For file targets destAlias is modified in place, and the caller
     * registers it afterwards under destConnectionName.
     */
    private TypedKeyValue<Integer, Destination> getDestination(Alias destAlias,
                                                               Map<String, String> props, String theName,
                                                               String dataSetName, Scenario scenario,
                                                               String scenarioName, String destConnectionName,
                                                               Alias fileSourceAlias) {
        boolean isFile = Utils.isNothing(destAlias.getJdbcDriverClass());

        // Scenario data folder. Root "/data/" and scenario "sales" give "/data/sales/";
        // getScenarios builds the same path for its file tasks.
        String destFolder = SystemConfig.instance().getRootDataFolderPath() + scenario.getName() + "/";

        // Rank orders destinations within the scenario after all datasets are built. A missing
        // value gives the default 1.
        int rank = Utils.str2Int(props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                        dataSetName + '.' + RANK_PROP), 1);

        if (isFile) {
            // Created up front so the file connector has a folder to write into.
            if (!FileUtils.fileExists(destFolder))
                FileUtils.mkDir(destFolder);

            // A scenario-wide connector override also resets the URL to that connector's
            // AliasFactory.DEF_URLS entry, which is then moved into the scenario folder below.
            String connector = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                    "format.connector");

            if (!Utils.isNothing(connector)) {
                destAlias.setConnectorClassName(connector);
                destAlias.setUrl(AliasFactory.DEF_URLS.get(connector));
            }

            String maxRows = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                    "format.max.rows.in.file");

            String connectorParams = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                    "format.connector.params");

            // The row limit is only added when connector params are also set. Params "a=1" with a
            // max of 5000 rows become "a=1;maxrowsinfile=5000".
            if (!Utils.isNothing(connectorParams)) {
                connectorParams = !Utils.isNothing(maxRows) ?
                        connectorParams + ";" + "maxrowsinfile" + "=" + maxRows : connectorParams;

                destAlias.setParams(connectorParams);
            }

            // Keeps only the file-name part that FilenameUtils.getName takes from the alias URL,
            // and places it in the scenario folder.
            destAlias.setUrl(destFolder + FilenameUtils.getName(destAlias.getUrl()));
        }

        Destination destination = new Destination();
        destination.setName(theName);

        // File destinations get an owner name made of the upper-cased dataset name, a dot and the
        // URL's extension. JDBC destinations get a target table instead.
        if (isFile)
            destination.setOwnerName(theName + "." + FilenameUtils.getExtension(destAlias.getUrl()));
        else {
            String table = props.get(SCENARIO_PROP + '.' + scenarioName + '.' + dataSetName + '.' + TABLE_PROP);

            // The table defaults to the dataset name as written in the key, not to the upper-cased
            // block name.
            if (Utils.isNothing(table))
                table = dataSetName;

            destination.setObjectName(table);

            // Both flags default to true. Indexes are only requested when table creation is on,
            // since both are set inside that branch.
            boolean createTable = Utils.str2Bool(props.get(SCENARIO_PROP + '.' + scenarioName + '.' + dataSetName + '.'
                    + CREATE_TABLE_PROP), true);

            boolean createIndexes = Utils.str2Bool(props.get(SCENARIO_PROP + '.' + scenarioName + '.' + dataSetName + '.'
                    + CREATE_INDEXES_PROP), true);

            if (createTable) {
                destination.setMetadataExtractorClass(GenericMetadataExtractor.class.getName());

                if (createIndexes)
                    destination.setCreateIndexes(true);
            }

            String action = props.get(SCENARIO_PROP + '.' + scenarioName + '.' + dataSetName + '.' + ACTION_PROP);

            // A plain insert needs no extra setting. Any other action is stored as
            // DEST_LOAD_ACTION_VAR, together with the key columns from the keys property, which
            // may be null.
            if (!Utils.isNothing(action) && !"insert".equalsIgnoreCase(action)) {
                addVarToBlock(destination, DEST_LOAD_ACTION_VAR, action);

                String keys = props.get(SCENARIO_PROP + '.' + scenarioName + '.' + dataSetName + '.' + KEYS_PROP);

                destination.setLoadKey(keys);
            }

            // Batch window per dataset, defaulting to 100.
            int batchWindow = Utils.str2Int(props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                    dataSetName + '.' + BATCH_WINDOW_PROP),
                            100);

            destination.setIgnoreBindVarCheck(true);
            destination.setBatchWindow(batchWindow);

            // A scenario-level etldriver is appended after a colon to the GenericJdbcDriver class
            // name. Without it, the bare class name is used.
            String parentDriver = props.get(SCENARIO_PROP + '.' + scenarioName + '.' + ETL_DRIVER_PROP);

            destination.setDriverClassName(GenericJdbcDriver.class.getName()
                    + (Utils.isNothing(parentDriver) ? "" : ":" + parentDriver));
        }

        destination.setConnectionName(destConnectionName);

        // Parallel is read per scenario and defaults to true, so every destination in a scenario
        // shares the same value.
        destination.setParallel(Utils.str2Bool(props.get(SCENARIO_PROP + '.' +
                scenarioName + '.' + PARALLEL_PROP), true));

        destination.setStream(true);
        // When a file source feeds the dataset, the destination is marked empty, and the full-load
        // variable below is forced on.
        destination.setIsEmpty(fileSourceAlias != null);
        destination.setHighWatermarkField(props.get(SCENARIO_PROP + '.' +
                scenarioName + '.' + dataSetName + '.' + HIGH_WATERMARK_FIELD_PROP));

        // Accepts alwaysfull or always.full, or their .ignore.exception variants. The exception
        // flag returned by getProperty is not used here.
        TypedKeyValue<String, Boolean> full = getProperty(props, SCENARIO_PROP + '.' +
                scenarioName + '.' + dataSetName + '.', ALWAYSFULL_PROP, ALWAYS_FULL_PROP);
        boolean alwaysFull = Utils.str2Bool(full.getKey(), false) || fileSourceAlias != null;

        if (alwaysFull)
            addVarToBlock(destination, ALWAYSFULL_PROP.toUpperCase(), "true");

        return new TypedKeyValue<>(rank, destination);
    }

    /**
     * Adds up to three tasks to a destination, in this order: a before-SQL task, a copy-into-table
     * task built from the destination's copy.to.snowflake.sql setting, and an after-SQL task.
     * Every task goes into tasks, and those in the after scope also go into postTasks. When
     * taskAlias is given, a copy named "<scenario>.snowflake" with auto-commit on is registered in
     * aliases and becomes the tasks' connection. getScenarios passes null for a direct JDBC
     * destination, so there the tasks carry no connection name.
     */
    private void updateBeforeAndAfterSqlTasks(final Map<String, String> props,
                                              final String theName,
                                              final String dataSetName,
                                              final Scenario scenario,
                                              final String scenarioName,
                                              final String destConnectionName,
                                              final Alias fileSourceAlias,
                                              Alias taskAlias,
                                              final String dest,
                                              final Destination destination,
                                              final String condCode,
                                              final ListHashMap<String, Task> tasks,
                                              final ListHashMap<String, Task> postTasks,
                                              final Map<String, Alias> aliases,
                                              final TypedKeyValue<Alias, Map<String, String>> aliasAndProps) {

        // Update keys win over before keys, because they are checked first in the order listed.
        TypedKeyValue<String, Boolean> beforeSql = getProperty(props, SCENARIO_PROP + '.' +
                scenarioName + '.' + dataSetName + '.',
                UPDATE_SQL_PROP, UPDATE_DOT_SQL_PROP,
                BEFORE_SQL_PROP, BEFORE_DOT_SQL_PROP);

        // Read from the destination's own property map. It is null when no aliasAndProps was
        // passed, which also keeps the copy block below from dereferencing aliasAndProps.
        String copyToSql = aliasAndProps != null ?
                aliasAndProps.getValue().get("copy.to.snowflake.sql") : null;

        TypedKeyValue<String, Boolean> afterSql = getProperty(props, SCENARIO_PROP + '.' +
                scenarioName + '.' + dataSetName + '.', AFTER_SQL_PROP, AFTER_DOT_SQL_PROP);

        String taskConnName = null;

        // Every destination of a scenario maps to the same connection name, so later calls
        // overwrite this entry with a fresh copy.
        if (taskAlias != null) {
            taskConnName = scenario.getName() + "." + SNOWFLAKE_KEY;
            taskAlias = taskAlias.copy(taskConnName);
            taskAlias.setAutoCommit(true);

            aliases.put(taskConnName, taskAlias);
        }

        Task task = null;

        if (beforeSql != null && !Utils.isNothing(beforeSql.getKey())) {
            boolean preTask = false;

            // With a task connection, the before-SQL runs after the load as a post task, next to
            // the copy step. Without one, it is a pre task kept only in tasks.
            task = new Task();
            task.setName(dest + BEFORE_SQL_PROP);
            if (!Utils.isNothing(taskConnName)) {
                task.setConnectionName(taskConnName);
                task.parseScope("after");
            }
            else {
                task.parseScope("pre");
                preTask = true;
            }

            task.setClassName(SqlTask.class.getName());
            task.setOnTask(new SqlTask());
            task.setCode(beforeSql.getKey());
            task.setOwner(destination);

            // The load-count condition is applied only when data comes from a JDBC source and a
            // task connection exists. condCode may itself be null when emptydatasets is true.
            if (fileSourceAlias == null && !Utils.isNothing(taskConnName)) {
                task.setConditionLang("JavaScript");
                task.setConditionCode(condCode);
            }

            // Exception action 3 is set only when the SQL came from an .ignore.exception key.
            if (beforeSql.getValue())
                task.setOnExceptionAction(3);

            // TABLE carries the upper-cased dataset name, and FILE is declared without a value.
            addVarToTask(task, "TABLE", theName);
            addVarToTask(task, "FILE", null);

            if (!preTask)
                postTasks.put(task.getName(), task);

            tasks.put(task.getName(), task);
        }

        if (!Utils.isNothing(copyToSql)) {
            // The folder is the part of the URL after the first slash. "stage/in" gives "in/". A
            // URL with no slash, or one that starts with a slash, gives "", so the pattern reduces
            // to {FILE}_.*.
            if (copyToSql.equalsIgnoreCase("auto"))
                copyToSql = DEF_COPY_TO_SQL;

            String folder = aliasAndProps.getKey().getUrl();
            int index = folder.indexOf("/");

            if (index > 0)
                folder = folder.substring(index + 1) + "/";
            else
                folder = "";

            // With DEF_COPY_TO_SQL, table ORDERS and folder "in/", the text becomes COPY INTO
            // "ORDERS" and the pattern becomes 'in/{FILE}_.*'.
            copyToSql = Utils.findAndReplace(copyToSql, "{TABLE}", theName, true);
            copyToSql = Utils.findAndReplace(copyToSql, "{FOLDER}", folder, true);

            // The task is named dest + "snowflake". Unlike the SQL tasks, its condition depends
            // only on whether a file source exists, and it always joins postTasks.
            task = new Task();
            task.setName(dest + SNOWFLAKE_KEY);
            task.setConnectionName(taskConnName);
            task.setClassName(CopyIntoTableTask.class.getName());
            task.setOnTask(new CopyIntoTableTask());
            task.parseScope("after");
            task.setCode(copyToSql);
            task.setOwner(destination);

            if (fileSourceAlias == null) {
                task.setConditionLang("JavaScript");
                task.setConditionCode(condCode);
            }

            addVarToTask(task, "TABLE", theName);
            addVarToTask(task, "FILE", null);

            postTasks.put(task.getName(), task);

            tasks.put(task.getName(), task);
        }

        // The after-SQL task always runs in the after scope and joins postTasks, whether or not a
        // task connection exists.
        if (afterSql != null && !Utils.isNothing(afterSql.getKey())) {
            task = new Task();
            task.setName(dest + AFTER_SQL_PROP);

            if (!Utils.isNothing(taskConnName))
                task.setConnectionName(taskConnName);

            task.setClassName(SqlTask.class.getName());
            task.setOnTask(new SqlTask());
            task.parseScope("after");
            task.setCode(afterSql.getKey());
            task.setOwner(destination);

            if (afterSql.getValue())
                task.setOnExceptionAction(3);

            if (fileSourceAlias == null && !Utils.isNothing(taskConnName)) {
                task.setConditionLang("JavaScript");
                task.setConditionCode(condCode);
            }

            addVarToTask(task, "TABLE", theName);
            addVarToTask(task, "FILE", null);

            postTasks.put(task.getName(), task);

            tasks.put(task.getName(), task);
        }
    }

    /**
     * Reads each etl.config.<name> group. The cron pattern is required; the file defaults to
     * "<name>.xml", is placed in the config folder when it has no path, and must exist. Entries
     * that fail a check are logged and skipped. An explicit enabled value overrides the EtlConfig
     * default, and each config is returned paired with its cron pattern.
     */
    public List<TypedKeyValue<EtlConfig, String>> getConfigs() throws Exception {
        List<TypedKeyValue<EtlConfig, String>> list = new ArrayList<>();
        Map<String, String> props = SystemConfig.instance().getSystemProperties();
        Map<String, List<String>> configs = Utils.groupByProperties(props, ETL_CONFIG_PROP, '.');

        if (configs.isEmpty())
            return list;

        for (String configName : configs.keySet()) {
            // getProperty also accepts "etl.config.<name>.cron.ignore.exception" here, and its
            // flag is ignored.
            TypedKeyValue<String, Boolean> val = getProperty(props, ETL_CONFIG_PROP + '.' + configName + '.', CRON_PROP);

            String cron = val.getKey();

            if (Utils.isNothing(cron)) {
                Logger.log(0, IntegrationAgent.class, Utils.format(CONFIG_CRON_NOT_FOUND, new String[]{configName}));
                continue;
            }

            String fileName = "";
            val = getProperty(props, ETL_CONFIG_PROP + '.' + configName + '.', FILE_PROP);

            if (Utils.isNothing(val.getKey()))
                fileName = configName + ".xml";
            else
                fileName = val.getKey();

            // For example, config "nightly" with no file key becomes the config folder plus
            // "nightly.xml". A file value that has a path is used as given.
            if (Utils.isNothing(FilenameUtils.getPath(fileName)))
                fileName = SystemConfig.instance().getConfigFolderName() + fileName;

            if (!FileUtils.fileExists(fileName)) {
                Logger.log(0, IntegrationAgent.class,
                        Utils.format(CONFIG_FILE_NOT_FOUND, new String[]{fileName}));
                continue;
            }

            final EtlConfig etlConfig = new EtlConfig();

            val = getProperty(props, ETL_CONFIG_PROP + '.' + configName + '.', ENABLED_PROP);

            // Only an explicit enabled value touches the flag, and str2Bool is given true as its
            // fallback.
            if (!Utils.isNothing(val.getKey()))
                etlConfig.setEnabled(Utils.str2Bool(val.getKey(), true));

            etlConfig.setXmlConfigFileName(fileName);

            list.add(new TypedKeyValue<>(etlConfig, cron));
        }

        return list;
    }

    /**
     * Uses the same lookup scheme as getConfigs, but the file defaults to "<name>.json". Jackson
     * parses it into an EtlServiceRequest, which MappingUtils maps to an EtlRequest. A read or
     * parse failure propagates out and ends the whole listing, unlike a missing cron or file,
     * which are only logged.
     */
    public List<TypedKeyValue<EtlRequest, String>> getRequests() throws Exception {
        List<TypedKeyValue<EtlRequest, String>> list = new ArrayList<>();
        Map<String, String> props = SystemConfig.instance().getSystemProperties();
        Map<String, List<String>> requests = Utils.groupByProperties(props, ETL_REQUEST_PROP, '.');

        if (requests.isEmpty())
            return list;

        // One mapper serves every request in the loop.
        ObjectMapper mapper = new ObjectMapper();

        for (String requestName : requests.keySet()) {
            TypedKeyValue<String, Boolean> val = getProperty(props, ETL_REQUEST_PROP + '.' + requestName + '.', CRON_PROP);

            String cron = val.getKey();

            if (Utils.isNothing(cron)) {
                Logger.log(0, IntegrationAgent.class, Utils.format(REQUEST_CRON_NOT_FOUND, new String[]{requestName}));
                continue;
            }

            String fileName = "";
            val = getProperty(props, ETL_REQUEST_PROP + '.' + requestName + '.', FILE_PROP);

            if (Utils.isNothing(val.getKey()))
                fileName = requestName + ".json";
            else
                fileName = val.getKey();

            if (Utils.isNothing(FilenameUtils.getPath(fileName)))
                fileName = SystemConfig.instance().getConfigFolderName() + fileName;

            if (!FileUtils.fileExists(fileName)) {
                Logger.log(0, IntegrationAgent.class,
                        Utils.format(REQUEST_FILE_NOT_FOUND, new String[]{fileName}));
                continue;
            }

            final EtlServiceRequest request = mapper.readValue(new File(fileName), EtlServiceRequest.class);
            final EtlRequest etlRequest = MappingUtils.getEtlRequest(request);

            val = getProperty(props, ETL_REQUEST_PROP + '.' + requestName + '.', ENABLED_PROP);

            if (!Utils.isNothing(val.getKey()))
                etlRequest.setEnabled(Utils.str2Bool(val.getKey(), true));

            list.add(new TypedKeyValue<>(etlRequest, cron));
        }

        return list;
    }

    /**
     * Builds one Scenario per scenario.<name> group and pairs it with its cron pattern. aliases
     * must hold the base source and destination connections under EtlConfig.SOURCE_CONNECTION_NAME
     * and DEST_CONNECTION_NAME, and optionally one under "snowflake"; derived connections are
     * written back into it. destAliases and fileSourceAliases map the names used in the
     * destinations and source properties to an alias and its own settings map.
     */
    public List<TypedKeyValue<Scenario, String>> getScenarios(Map<String, Alias> aliases,
                                                              Map<String, TypedKeyValue<Alias, Map<String, String>>> destAliases,
                                                              Map<String, TypedKeyValue<Alias, Map<String, String>>> fileSourceAliases) throws Exception {
        List<TypedKeyValue<Scenario, String>> list = new ArrayList<>();
        Map<String, String> props = SystemConfig.instance().getSystemProperties();
        Map<String, List<String>> extracts = Utils.groupByProperties(props, SCENARIO_PROP, '.');

        if (extracts.isEmpty())
            return list;

        for (String scenarioName : extracts.keySet()) {
            // GenericFileDriver and the notemp attribute are set on every scenario, and the script
            // name equals the scenario name.
            final Scenario scenario = new Scenario();
            scenario.setName(scenarioName);
            scenario.setScriptName(scenarioName);
            scenario.setDriver(GenericFileDriver.class.getName());
            scenario.setAttrValue("notemp", "true");

            final List<TypedKeyValue<Integer, Destination>> scenarioDestinations = new ArrayList<>();

            // Dataset names are the groups one level below the scenario. They are mixed with
            // scenario-level settings, which EXCLUDE_NAMES filters out later.
            Map<String, List<String>> datasets =
                    Utils.groupByProperties(props, SCENARIO_PROP + '.' + scenarioName, '.');

            if (datasets.isEmpty()) {
                Logger.log(0, IntegrationAgent.class, Utils.format(NO_DATASETS_FOUND, new String[]{scenarioName}));
                continue;
            }

            TypedKeyValue<String, Boolean> val = getProperty(props, SCENARIO_PROP + '.' + scenarioName + '.',
                    COPY_EMPTY_PROP, COPY_EMPTY_DOT_PROP);

            // condCode stays CONDITION_CODE unless emptydatasets or empty.datasets is true; a
            // missing value counts as false.
            String condCode = !Utils.str2Bool(val.getKey(), false) ? CONDITION_CODE : null;

            val = getProperty(props, SCENARIO_PROP + '.' + scenarioName + '.', ENABLED_PROP);
            if (!Utils.isNothing(val.getKey()))
                scenario.setEnabled(Utils.str2Bool(val.getKey(), true));

            for (String dataSetName : datasets.keySet()) {
                // Skips scenario settings and blank group names, so only real datasets reach the
                // builders below.
                if (EXCLUDE_NAMES.contains(dataSetName) || Utils.isNothing(dataSetName))
                    continue;

                final String fileSourceProp = SCENARIO_PROP + '.'
                        + scenarioName + '.' + dataSetName + '.' + SOURCE_PROP;

                String fileSource = props.get(fileSourceProp);
                Alias fileSourceAlias = null;

                TypedKeyValue<Alias, Map<String, String>> sourceAliasAndProps = null;

                // A source name with no entry in fileSourceAliases leaves fileSourceAlias null, so
                // the dataset falls back to the JDBC source path.
                if (!Utils.isNothing(fileSource)) {
                    sourceAliasAndProps = fileSourceAliases.get(fileSource);
                    fileSourceAlias = sourceAliasAndProps != null ? sourceAliasAndProps.getKey() : null;
                }

                String sourceConnName = null;

                // The JDBC source connection is per scenario. The first dataset copies the base
                // source alias, applies the scenario.<name>.source.* overrides, and stores the
                // result under "<scenario>.<SOURCE_CONNECTION_NAME>". Later datasets of the same
                // scenario find that entry and reuse it unchanged.
                if (fileSourceAlias == null) {
                    sourceConnName = scenario.getName() + "." + EtlConfig.SOURCE_CONNECTION_NAME;

                    Alias sourceAlias = aliases.get(sourceConnName);

                    if (sourceAlias == null) {
                        sourceAlias = aliases.get(EtlConfig.SOURCE_CONNECTION_NAME).copy(sourceConnName);

                        String jdbcDriver = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.driver");

                        if (!Utils.isNothing(jdbcDriver))
                            sourceAlias.setJdbcDriverClass(jdbcDriver);

                        // Without a driver or a URL the dataset is skipped and nothing is stored,
                        // so the next dataset of the scenario runs the same checks again.
                        if (Utils.isNothing(sourceAlias.getJdbcDriverClass())) {
                            Logger.log(3, IntegrationAgent.class,
                                    Utils.format(SOURCE_JDBC_DRIVER_NOT_SET, new String[]{dataSetName}));
                            continue;
                        }

                        String initSql = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.init.sql");

                        if (!Utils.isNothing(initSql))
                            sourceAlias.setInitSql(initSql);

                        String autoCommit = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.auto.commit");

                        if (!Utils.isNothing(autoCommit))
                            sourceAlias.setAutoCommit(Utils.str2Bool(autoCommit, false));

                        String readOnly = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.readonly");

                        if (!Utils.isNothing(readOnly))
                            sourceAlias.setReadOnly(Utils.str2Bool(readOnly, false));

                        String url = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.url");

                        if (!Utils.isNothing(url))
                            sourceAlias.setUrl(url);

                        if (Utils.isNothing(sourceAlias.getUrl())) {
                            Logger.log(3, IntegrationAgent.class,
                                    Utils.format(SOURCE_URL_NOT_SET, new String[]{dataSetName}));
                            continue;
                        }

                        String userId = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.userid");

                        if (!Utils.isNothing(userId))
                            sourceAlias.setUserId(userId);

                        String password = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.password");

                        if (!Utils.isNothing(password))
                            sourceAlias.setPassword(password);

                        String params = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                                "source.params");

                        if (!Utils.isNothing(params))
                            sourceAlias.setParams(params);

                        // Stored only after the driver and URL checks pass.
                        aliases.put(sourceConnName, sourceAlias);
                    }
                }

                // Both sources start disabled with metrics off. Only a file-fed full source is
                // switched on, at the end of the dataset loop.
                Source sourceFull = new Source();
                sourceFull.setEnabled(false);
                sourceFull.enableMetrics(false);

                String sourceTable = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                        dataSetName + '.' + SOURCE_TABLE_PROP);

                if (!Utils.isNothing(sourceTable))
                    sourceFull.setObjectName(sourceTable);

                String etlDriver = props.get(SCENARIO_PROP + '.' + scenarioName + '.' +
                        SOURCE_ETL_DRIVER_PROP);

                if (!Utils.isNothing(etlDriver))
                    sourceFull.setDriverClassName(etlDriver);

                // The upper-cased name drives source, destination, variable and placeholder names;
                // dataset "orders" gives "ORDERS_FULL".
                final String theName = dataSetName.toUpperCase();
                sourceFull.setName(theName + FULL);

                String sql = null;

                boolean hasSource = false;
                String fileSourceUrl = null;
                String fileSourcePath = null;
                String fileSourceFileMask = null;

                // JDBC path: the full source is added only when "<dataset>.full" holds SQL.
                if (fileSourceAlias == null) {
                    sourceFull.setConnectionName(sourceConnName);

                    sql = props.get(SCENARIO_PROP + '.' +
                            scenarioName + '.' + dataSetName + '.' + FULL_PROP);
                    if (!Utils.isNothing(sql)) {
                        sourceFull.setSql(sql);

                        scenario.addSource(sourceFull);
                        hasSource = true;
                    } else
                        Logger.log(0, IntegrationAgent.class, Utils.format(SQL_NOT_FOUND, new String[]{sourceFull.getName()}));
                }
                else {
                    // File path: a URL alias is split into its base URL, a directory and a file
                    // mask; a plain path gives only the directory and mask, leaving fileSourceUrl
                    // null. The full source is added without SQL and marked empty, because the
                    // file task added later fetches the data.
                    if (UrlUtils.isUrl(fileSourceAlias.getUrl())) {
                        final TypedKeyValue<String, String>  urlPath =
                                UrlUtils.getUrlAndPath(fileSourceAlias.getUrl(), false);

                        fileSourceUrl = urlPath.getKey();
                        fileSourcePath = FilenameUtils.getPath(urlPath.getValue());
                        fileSourceFileMask = FilenameUtils.getName(urlPath.getValue());
                    }
                    else {
                        fileSourcePath = FilenameUtils.getFullPath(fileSourceAlias.getUrl());
                        fileSourceFileMask = FilenameUtils.getName(fileSourceAlias.getUrl());
                    }
                    sourceFull.setIsEmpty(true);
                    scenario.addSource(sourceFull);
                    hasSource = true;
                }

                final Source sourceDelta = new Source();
                sourceDelta.setEnabled(false);
                sourceDelta.enableMetrics(false);

                if (!Utils.isNothing(sourceTable))
                    sourceDelta.setObjectName(sourceTable);

                if (!Utils.isNothing(etlDriver))
                    sourceDelta.setDriverClassName(etlDriver);

                sourceDelta.setName(theName + DELTA);

                // The delta source is filled and added for JDBC datasets only. For file sources it
                // is created but never added.
                if (fileSourceAlias == null) {
                    sourceDelta.setConnectionName(sourceConnName);

                    sql = props.get(SCENARIO_PROP + '.' +
                            scenarioName + '.' + dataSetName + '.' + DELTA_PROP);

                    if (!Utils.isNothing(sql)) {
                        sourceDelta.setSql(sql);

                        String using = "";

                        // Collects the placeholders the delta SQL uses, always in the order
                        // timestamp, date, time, high watermark. For ORDERS with
                        // "{ORDERS_LAST_DATE}" and "{ORDERS_HIGH_WATERMARK}" in the text, using
                        // becomes "ORDERS_LAST_DATE,ORDERS_HIGH_WATERMARK".
                        if (sql.indexOf("{" + theName + "_" + LAST_TIMESTAMP + "}") >= 0)
                            using = theName + "_" + LAST_TIMESTAMP;

                        if (sql.indexOf("{" + theName + "_" + LAST_DATE + "}") >= 0)
                            using = Utils.isNothing(using) ? theName + "_" + LAST_DATE :
                                    using + "," + theName + "_" + LAST_DATE;

                        if (sql.indexOf("{" + theName + "_" + LAST_TIME + "}") >= 0)
                            using = Utils.isNothing(using) ? theName + "_" + LAST_TIME :
                                    using + "," + theName + "_" + LAST_TIME;

                        if (sql.indexOf("{" + theName + "_" + HIGH_WATERMARK + "}") >= 0)
                            using = Utils.isNothing(using) ? theName + "_" + HIGH_WATERMARK :
                                    using + "," + theName + "_" + HIGH_WATERMARK;

                        // An empty string is set when the SQL uses none of the placeholders.
                        sourceDelta.setUsing(using);

                        scenario.addSource(sourceDelta);
                        hasSource = true;
                    } else
                        Logger.log(0, IntegrationAgent.class, Utils.format(SQL_NOT_FOUND, new String[]{sourceDelta.getName()}));
                }

                // A dataset with neither SQL nor a file source gets no destination.
                if (!hasSource)
                    continue;

                String destFolder = SystemConfig.instance().getRootDataFolderPath() + scenario.getName() + "/";

                // The exact-case key is tried first, then the fully lower-cased key. Scenario
                // "Sales" and dataset "Orders" try "scenario.Sales.Orders.destinations" and then
                // "scenario.sales.orders.destinations".
                String destinations = props.get(SCENARIO_PROP + '.' +
                        scenarioName + '.' + dataSetName + '.' + DESTINATIONS_PROP);

                if (Utils.isNothing(destinations))
                    destinations = props.get((SCENARIO_PROP + '.' +
                            scenarioName + '.' + dataSetName + '.' + DESTINATIONS_PROP).toLowerCase());

                // The default is a per-dataset connection, such as "sales.ORDERS." followed by
                // DEST_CONNECTION_NAME.
                String destConnectionName = scenario.getName() + "." + theName + "." +
                        EtlConfig.DEST_CONNECTION_NAME;

                Alias destAlias = null;
                String singleDest = null;

                if (!Utils.isNothing(destinations)) {
                    // Only the first listed destination is tested. If its alias has a JDBC driver
                    // class, the dataset loads straight into it and singleDest is set; the other
                    // listed names then get no tasks.
                    String[] dests = destinations.trim().split("\\s*,\\s*");

                    TypedKeyValue<Alias, Map<String, String>> aliasAndProps = destAliases.get(dests[0]);

                    if (aliasAndProps != null && aliasAndProps.getKey() != null &&
                            !Utils.isNothing(aliasAndProps.getKey().getJdbcDriverClass())) {

                        destAlias = aliasAndProps.getKey();
                        singleDest = dests[0];
                    }
                }

                // Otherwise the base destination alias is copied under the per-dataset connection
                // name.
                destAlias = destAlias != null ? destAlias :
                        aliases.get(EtlConfig.DEST_CONNECTION_NAME).copy(destConnectionName);

                TypedKeyValue<Integer, Destination> rankAndDest = null;

                if (Utils.isNothing(singleDest))
                    rankAndDest = getDestination(destAlias, props, theName, dataSetName, scenario,
                            scenarioName, destConnectionName, fileSourceAlias);
                else {
                    // A direct JDBC destination uses a scenario-wide connection name, so all such
                    // datasets in the scenario share one alias entry.
                    destConnectionName = scenario.getName() + "." + EtlConfig.DEST_CONNECTION_NAME;
                    rankAndDest = getDestination(destAlias, props, theName, dataSetName, scenario,
                            scenarioName, destConnectionName, fileSourceAlias);
                }

                final Destination destination = rankAndDest.getValue();

                // Registered after getDestination, so file targets are stored with their rewritten
                // URL and connector settings.
                aliases.put(destConnectionName, destAlias);

                // Added before task wiring, so a destination disabled below still stays in the
                // list.
                scenarioDestinations.add(rankAndDest);

                // Task lists are reused when the destination already has them, or started empty.
                // They are attached back only when the destination ends up enabled.
                ListHashMap<String, Task> tasks = destination.getTasks();

                if (tasks == null)
                    tasks = new ListHashMap<>();

                ListHashMap<String, Task> onExceptionTasks = destination.getOnExceptionTasks();

                if (onExceptionTasks == null)
                    onExceptionTasks = new ListHashMap<>();

                ListHashMap<String, Task> postTasks = destination.getPostTasks();

                if (postTasks == null)
                    postTasks = new ListHashMap<>();

                String filesToDeleteMaskNoExt = "";

                // Direct JDBC destination: only SQL tasks are added, with no task connection alias
                // and no copy-into step.
                if (!Utils.isNothing(singleDest)) {
                    updateBeforeAndAfterSqlTasks(props, theName, dataSetName, scenario, scenarioName, destConnectionName,
                            fileSourceAlias, null, singleDest, destination, condCode, tasks, postTasks, aliases, null);
                } else if (!Utils.isNothing(destinations)) {
                    // For a file target that names destinations while no destination aliases exist
                    // at all, the destination is disabled and the names are logged.
                    if (destAliases == null || destAliases.isEmpty()) {
                        destination.setEnabled(false);
                        Logger.log(3, IntegrationAgent.class, Utils.format(DESTINATIONS_NOT_FOUND,
                                new String[]{destinations}));
                    } else {
                        String[] dests = destinations.trim().split("\\s*,\\s*");

                        // Tracks extensions already zipped, so destinations that share a zip.ext
                        // reuse one zip task.
                        Set<String> alreadyZipped = new HashSet<>();

                        for (String dest : dests) {
                            TypedKeyValue<Alias, Map<String, String>> aliasAndProps = destAliases.get(dest);

                            if (aliasAndProps == null) {
                                Logger.log(3, IntegrationAgent.class,
                                        Utils.format(DESTINATIONS_NOT_FOUND, new String[]{dest}));
                            } else {
                                String zipExt = aliasAndProps.getValue().get("zip.ext");
                                String maxThreads = aliasAndProps.getValue().get("max.number.of.threads");

                                // The mask is the source file mask for file-fed datasets.
                                // Otherwise it is the dataset prefix plus the file target's
                                // extension, e.g. "ORDERS_*.csv".
                                String fileMask = Utils.isNothing(fileSourceFileMask) ?
                                        theName + "_*." + FilenameUtils.getExtension(destAlias.getUrl()) :
                                        fileSourceFileMask;

                                String zipMask = "";

                                // With zip.ext set, the copied mask becomes the mask's base name
                                // plus that extension. A zip task named dest + "_" + zipExt is
                                // added the first time each extension appears.
                                if (!Utils.isNothing(zipExt)) {
                                    zipMask = FilenameUtils.getBaseName(fileMask) + "." + zipExt;

                                    if (!alreadyZipped.contains(zipExt)) {
                                        Task task = new Task();
                                        task.setName(dest + "_" + zipExt);
                                        // Zip and copy tasks run without a connection and work on
                                        // the scenario folder.
                                        task.setNoConnection(true);
                                        task.setClassName(FileManagerTask.class.getName());
                                        task.setOnTask(new FileManagerTask());
                                        task.parseScope("after");

                                        if (fileSourceAlias == null) {
                                            task.setConditionCode(condCode);
                                            task.setConditionLang("JavaScript");
                                        }

                                        addVarToTask(task, "COMMAND", "zip");
                                        addVarToTask(task, "ZIP_FILENAME", "*." + zipExt);
                                        addVarToTask(task, "SOURCE_FOLDER", destFolder);
                                        addVarToTask(task, "FILES", fileMask);
                                        addVarToTask(task, "MAX_THREADS", maxThreads);
                                        task.setOwner(destination);
                                        postTasks.put(task.getName(), task);
                                        tasks.put(task.getName(), task);

                                        alreadyZipped.add(zipExt);
                                    }
                                }

                                // Keeps the mask of the last processed destination, with its
                                // extension part replaced by ".*", for the delete tasks of
                                // file-fed datasets.
                                String filesToCopyMask = Utils.isNothing(zipExt) ? fileMask : zipMask;
                                filesToDeleteMaskNoExt = FilenameUtils.getBaseName(filesToCopyMask) + ".*";

                                // The copy task sends the matching files from the scenario folder
                                // through the destination alias's transport and credentials.
                                Task task = new Task();
                                task.setName(dest + "copy");
                                task.setNoConnection(true);
                                task.setClassName(FileManagerTask.class.getName());
                                task.setOnTask(new FileManagerTask());
                                task.parseScope("after");

                                if (fileSourceAlias == null) {
                                    task.setConditionLang("JavaScript");
                                    task.setConditionCode(condCode);
                                }

                                addVarToTask(task, "COMMAND", "copy");
                                addVarToTask(task, "SOURCE_TYPE", FileProcessor.class.getName());
                                addVarToTask(task, "FILES", filesToCopyMask);
                                addVarToTask(task, "SOURCE_FOLDER", destFolder);
                                addVarToTask(task, "DESTINATION_TYPE", aliasAndProps.getKey().getTransport());
                                addVarToTask(task, "DESTINATION_URL", aliasAndProps.getKey().getUrl());
                                addVarToTask(task, "DESTINATION_USER", aliasAndProps.getKey().getUserId());
                                addVarToTask(task, "DESTINATION_PASSWORD", aliasAndProps.getKey().getPassword());

                                // Local transports get the folder appended to the alias URL, so
                                // "/mnt/out" and "daily" give "/mnt/out/daily". Other transports
                                // get the folder value alone.
                                if (aliasAndProps.getKey().getTransport().equals("file") ||
                                        aliasAndProps.getKey().getTransport().equals(FileProcessor.class.getName()))
                                    addVarToTask(task, "DESTINATION_FOLDER", aliasAndProps.getKey().getUrl() +
                                            "/" + Utils.makeString(aliasAndProps.getValue().get("folder")));
                                else
                                    addVarToTask(task, "DESTINATION_FOLDER", aliasAndProps.getValue().get("folder"));

                                addVarToTask(task, "MAX_THREADS", maxThreads);

                                task.setOwner(destination);
                                postTasks.put(task.getName(), task);
                                tasks.put(task.getName(), task);

                                // Snowflake follow-up tasks need a base alias under the
                                // "snowflake" key. Without it, only a message is logged and the
                                // copy task still stands.
                                if (!aliases.containsKey(SNOWFLAKE_KEY)) {
                                    Logger.log(0, IntegrationAgent.class,
                                            Utils.format(SNOWFLAKE_CONNECTION_NOT_FOUND, new String[]{dataSetName}));
                                }
                                else
                                    updateBeforeAndAfterSqlTasks(props, theName, dataSetName, scenario, scenarioName,
                                            destConnectionName, fileSourceAlias, aliases.get(SNOWFLAKE_KEY),
                                            dest, destination, condCode, tasks, postTasks, aliases, aliasAndProps);
                            }
                        }
                    }
                    // An empty postTasks here means none of the listed destinations produced a
                    // task, and the destination is turned off.
                    if (postTasks.isEmpty()) {
                        destination.setEnabled(false);
                    }
                }

                // Cleanup of the scenario folder is added only when there is no direct JDBC
                // destination. The success and exception paths delete the same mask: "<NAME>_*.*"
                // for JDBC-fed datasets, and the remembered copy mask for file-fed ones.
                if (destination.isEnabled()) {
                    if (Utils.isNothing(singleDest)) {
                        Task task = new Task();
                        task.setName("delete_on_success");
                        task.setNoConnection(true);
                        task.setClassName(FileManagerTask.class.getName());
                        task.setOnTask(new FileManagerTask());
                        task.parseScope("after");
                        addVarToTask(task, "COMMAND", "delete");
                        addVarToTask(task, "SOURCE_TYPE", "file");
                        addVarToTask(task, "FILES", fileSourceAlias == null ? theName + "_*.*" : filesToDeleteMaskNoExt);
                        addVarToTask(task, "SOURCE_FOLDER", destFolder);

                        postTasks.put(task.getName(), task);
                        tasks.put(task.getName(), task);

                        task = new Task();
                        task.setName("delete_on_exception");
                        task.setNoConnection(true);
                        task.setClassName(FileManagerTask.class.getName());
                        task.setOnTask(new FileManagerTask());
                        task.parseScope("onexception");
                        addVarToTask(task, "COMMAND", "delete");
                        addVarToTask(task, "SOURCE_TYPE", "file");
                        addVarToTask(task, "FILES", fileSourceAlias == null ? theName + "_*.*" : filesToDeleteMaskNoExt);
                        addVarToTask(task, "SOURCE_FOLDER", destFolder);

                        onExceptionTasks.put(task.getName(), task);
                        tasks.put(task.getName(), task);
                    }

                    // The lists are attached only here, so tasks built for a disabled destination
                    // are dropped.
                    destination.setPostTasks(postTasks);
                    destination.setOnExceptionTasks(onExceptionTasks);
                    destination.setTasks(tasks);
                }

                // The file-fed full source is enabled and given a post task. That task runs the
                // source alias's action, taking files from the source location into the scenario
                // folder.
                if (fileSourceAlias != null) {
                    sourceFull.setEnabled(true);
                    sourceFull.enableMetrics(false);

                    ListHashMap<String, Task> sourceTasks = new ListHashMap<>();
                    ListHashMap<String, Task> sourcePostTasks = new ListHashMap<>();

                    String maxThreads = sourceAliasAndProps.getValue().get("max.number.of.threads");
                    String action = sourceAliasAndProps.getValue().get("action");

                    Task task = new Task();
                    // The task name joins the full-source name and the configured action, e.g.
                    // "ORDERS_FULL" followed by the action.
                    task.setName(sourceFull.getName() + action);
                    task.setNoConnection(true);
                    task.setClassName(FileManagerTask.class.getName());
                    task.setOnTask(new FileManagerTask());
                    task.parseScope("after");
                    task.enableMetrics(true);

                    addVarToTask(task, "COMMAND", action);
                    addVarToTask(task, "SOURCE_TYPE", fileSourceAlias.getTransport());
                    addVarToTask(task, "SOURCE_URL", fileSourceUrl);
                    addVarToTask(task, "SOURCE_USER", fileSourceAlias.getUserId());
                    addVarToTask(task, "SOURCE_PASSWORD", fileSourceAlias.getPassword());
                    addVarToTask(task, "SOURCE_FOLDER", fileSourcePath);
                    addVarToTask(task, "FILES", fileSourceFileMask);
                    addVarToTask(task, "DESTINATION_TYPE", FileProcessor.class.getName());
                    addVarToTask(task, "DESTINATION_FOLDER", destFolder);

                    addVarToTask(task, "MAX_THREADS", maxThreads);

                    // Unless allow.dups is true, AgentFileFilter is set as the task's filter.
                    if (!Utils.str2Bool(sourceAliasAndProps.getValue().get("allow.dups"), false))
                        addVarToTask(task, "FILTER", AgentFileFilter.class.getName());

                    task.setOwner(sourceFull);
                    sourceTasks.put(task.getName(), task);
                    sourcePostTasks.put(task.getName(), task);

                    sourceFull.setTasks(sourceTasks);
                    sourceFull.setPostTasks(sourcePostTasks);
                }
            }

            // Scenarios with no added source, or with no cron, are skipped, and the destinations
            // built for them are discarded along with them.
            if (scenario.getSources() == null || scenario.getSources().isEmpty())
                continue;

            String cron = props.get(SCENARIO_PROP + '.' + scenarioName + '.' + CRON_PROP);

            if (Utils.isNothing(cron)) {
                Logger.log(0, IntegrationAgent.class,
                        Utils.format(CRON_NOT_FOUND, new String[]{scenarioName}));
                continue;
            }

            // Lower rank comes first. Collections.sort is stable, so destinations with equal rank
            // keep their dataset order.
            Collections.sort(scenarioDestinations, new Comparator<TypedKeyValue<Integer, Destination>>() {
                @Override
                public int compare(final TypedKeyValue<Integer, Destination> o1, final TypedKeyValue<Integer, Destination> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });

            for (final TypedKeyValue<Integer, Destination> dest : scenarioDestinations)
                scenario.addDestination(dest.getValue());

            // Declares NAME_LAST_TIMESTAMP, NAME_LAST_DATE, NAME_LAST_TIME and NAME_HIGH_WATERMARK
            // for every destination name. These match the placeholders collected for the delta
            // SQL.
            for (String name : scenario.getDestinations().keySet()) {
                Variable var = new Variable();
                var.setName(name + "_" + LAST_TIMESTAMP);
                scenario.addVariable(var);

                var = new Variable();
                var.setName(name + "_" + LAST_DATE);
                scenario.addVariable(var);

                var = new Variable();
                var.setName(name + "_" + LAST_TIME);
                scenario.addVariable(var);

                var = new Variable();
                var.setName(name + "_" + HIGH_WATERMARK);
                scenario.addVariable(var);
            }


            // Metrics are tracked for every scenario, written as CSV under "<scenario>/metrics"
            // with merging on. CONDITION_CODE reads the resulting tracker.
            scenario.setTrackMetrics(true);
            scenario.setMetricsFolder(scenario.getName() + "/metrics");
            scenario.setWriteMetrics("csv");
            scenario.setMergeMetrics(true);
            scenario.setReady(true);
            scenario.setAction(2);
            // Each returned pair holds the ready scenario and its cron pattern.
            list.add(new TypedKeyValue<>(scenario, cron));
        }

        // Logs when no scenario qualified; the empty list is still returned.
        if (list.isEmpty())
            Logger.log(3, IntegrationAgent.class, NO_CONFIGURED_SCENARIOS_FOUND);

        return list;
    }
}
