/*
 * Starts the agent from the system properties and keeps scheduled ETL runs going until shutdown.
 * start builds the mailer and the scheduler, then registers every scenario, XML config and JSON
 * request under its pattern, and only then starts the scheduler. Each scheduled run goes through
 * run, which keeps the running counter up to date and turns any exception into a log entry and a
 * mail. The same counter is reported to the scheduler and on the status page. When the scheduler
 * calls stopping, the optional web server is shut down.
 */
package com.solnolix.agent;

import com.solnolix.command.CommandHandler;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlProcess;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.scheduler.SchedulerCallback;
import com.solnolix.scheduler.TaskScheduler;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;
import com.solnolix.web.WebServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Schedules the scenarios, configs and requests built from the settings, runs each through the
 * ETL framework, mails what fails and answers the status page.
 */
public class IntegrationAgent implements SchedulerCallback, CommandHandler {
    private static final String AGENT_ID_PROP = "agent.id";
    private static final String AGENT_CLIENT_PROP = "agent.client";
    private static final String SCHEDULER_DELAY_PROP = "scheduler.delay";
    private static final String SCHEDULER_TIMEOUT_PROP = "scheduler.shutdown.timeout";
    private static final String WEB_HOST_PROP = "web.host";
    private static final String WEB_PORT_PROP = "web.port";
    private static final String STATUS_COMMAND = "status";
    private static final String INVALID_PATTERN = "Invalid scheduling pattern %1 for %2";

    /**
     * Raised before and lowered after every run, including failed ones, so at any moment it counts
     * the runs still in progress.
     */
    private final AtomicLong running = new AtomicLong();
    private TaskScheduler scheduler;
    private WebServer webServer;
    private AgentMailer mailer;

    public static void main(final String[] args) throws Exception {
        new IntegrationAgent().start();
    }

    public void start() throws Exception {
        final Map<String, String> settings = SystemConfig.instance().getSystemProperties();

        // Built before anything is scheduled, because run uses it to mail failures.
        mailer = new AgentMailer(settings, settings.get(AGENT_ID_PROP), settings.get(AGENT_CLIENT_PROP));

        final String delay = settings.get(SCHEDULER_DELAY_PROP);
        // A missing or blank delay is passed as null; otherwise it is trimmed and parsed, so a
        // non-number makes start throw. The shutdown timeout falls back to the 60000 default given
        // to str2Int.
        scheduler = new TaskScheduler(this, Utils.isNothing(delay) ? null : Long.valueOf(delay.trim()),
                Utils.str2Int(settings.get(SCHEDULER_TIMEOUT_PROP), 60000));

        final AliasFactory aliasFactory = new AliasFactory();
        final Map<String, Alias> aliases = aliasFactory.getAliases();
        final ScenarioFactory scenarioFactory = new ScenarioFactory();

        // Each scenario gets a fresh EtlConfig, but all of them share the one alias map built
        // above.
        for (final TypedKeyValue<Scenario, String> scenario : scenarioFactory.getScenarios(aliases,
                aliasFactory.getDestAliases(), aliasFactory.getFileSourceAliases())) {
            final EtlConfig config = new EtlConfig();
            config.setAliases(aliases);
            config.setScenario(scenario.getKey());

            schedule(config, scenario.getValue());
        }

        // Requests are passed to the same schedule method as configs, so EtlRequest is used here
        // as an EtlConfig.
        for (final TypedKeyValue<EtlConfig, String> config : scenarioFactory.getConfigs())
            schedule(config.getKey(), config.getValue());

        for (final TypedKeyValue<EtlRequest, String> request : scenarioFactory.getRequests())
            schedule(request.getKey(), request.getValue());

        // The status server exists only when web.port is set. The host defaults to localhost, and
        // the port is trimmed and parsed, so a non-number fails start.
        if (!Utils.isNothing(settings.get(WEB_PORT_PROP))) {
            final String host = settings.get(WEB_HOST_PROP);
            webServer = new WebServer(this, Utils.isNothing(host) ? "localhost" : host,
                    Integer.parseInt(settings.get(WEB_PORT_PROP).trim()));
            webServer.start();
        }

        // Stops the scheduler when the JVM exits without an explicit stop call.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));

        // Started last, so no job can fire before every pattern is registered and the web server
        // is up.
        scheduler.start();
    }

    public void stop() {
        scheduler.stop();
    }

    /**
     * Names a job in messages: the scenario name, or the XML file name for configs that have no
     * scenario.
     */
    private static String getName(final EtlConfig config) {
        return config.getScenario() != null ? config.getScenario().getName() : config.getXmlConfigFileName();
    }

    /**
     * A pattern the scheduler rejects is only logged, with the pattern and job name in the
     * message. That job never runs, and start goes on with the rest.
     */
    private void schedule(final EtlConfig config, final String pattern) {
        if (!scheduler.schedule(pattern, () -> run(config))) {
            Logger.log(3, IntegrationAgent.class, Utils.format(INVALID_PATTERN,
                    new String[]{pattern, getName(config)}));
        }
    }

    /**
     * Exceptions stop here, so a failing job does not reach the scheduler. The mail subject is
     * "Error executing " plus the job name, and the body is the full stack trace.
     */
    private void run(final EtlConfig config) {
        running.incrementAndGet();

        try {
            new EtlProcess().run(config);
        } catch (final Exception ex) {
            Logger.log(3, IntegrationAgent.class, "Error executing " + getName(config), ex);

            final StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            mailer.sendEmail("Error executing " + getName(config), trace.toString(), null);
        } finally {
            // In finally, so the counter drops back even when the run throws.
            running.decrementAndGet();
        }
    }

    @Override
    public long getNumberOfRunningTasks() {
        return running.get();
    }

    @Override
    public void stopping() {
        // webServer stays null when no port was configured.
        if (webServer != null) webServer.stop();
    }

    @Override
    public String defaultCommand() {
        return STATUS_COMMAND;
    }

    @Override
    public TypedKeyValue<String, String> execute(final String command) {
        // Any command other than status gets null. The status reply is JSON, for example
        // {"status":"ok","running":2} while two runs are in progress.
        if (!STATUS_COMMAND.equals(command)) return null;

        return new TypedKeyValue<>("application/json",
                "{\"status\":\"ok\",\"running\":" + running.get() + "}");
    }
}
