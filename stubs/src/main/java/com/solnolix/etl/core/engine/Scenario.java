// Stand-in for the ETL framework that the agent runs on, which is not served: sources,
// destinations and variables of one scenario.
package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.Variable;
import com.solnolix.util.ListHashMap;

import java.util.HashMap;
import java.util.Map;

public class Scenario {
    private String name;
    private String scriptName;
    private String driver;
    private final Map<String, String> attributes = new HashMap<>();
    private boolean enabled = true;
    private final ListHashMap<String, Source> sources = new ListHashMap<>();
    private final ListHashMap<String, Destination> destinations = new ListHashMap<>();
    private final ListHashMap<String, Variable> variables = new ListHashMap<>();
    private boolean trackMetrics;
    private String metricsFolder;
    private String writeMetrics;
    private boolean mergeMetrics;
    private boolean ready;
    private int action;
    private EtlMetricsTracker etlMetricsTracker;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setScriptName(final String scriptName) {
        this.scriptName = scriptName;
    }

    public void setDriver(final String driver) {
        this.driver = driver;
    }

    public void setAttrValue(final String attr, final String value) {
        attributes.put(attr, value);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public ListHashMap<String, Source> getSources() {
        return sources;
    }

    public void addSource(final Source source) {
        sources.put(source.getName(), source);
    }

    public ListHashMap<String, Destination> getDestinations() {
        return destinations;
    }

    public void addDestination(final Destination destination) {
        destinations.put(destination.getName(), destination);
    }

    public ListHashMap<String, Variable> getVariables() {
        return variables;
    }

    public void addVariable(final Variable variable) {
        variables.put(variable.getName(), variable);
    }

    public void setTrackMetrics(final boolean trackMetrics) {
        this.trackMetrics = trackMetrics;
    }

    public void setMetricsFolder(final String metricsFolder) {
        this.metricsFolder = metricsFolder;
    }

    public void setWriteMetrics(final String writeMetrics) {
        this.writeMetrics = writeMetrics;
    }

    public void setMergeMetrics(final boolean mergeMetrics) {
        this.mergeMetrics = mergeMetrics;
    }

    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    public void setAction(final int action) {
        this.action = action;
    }

    public EtlMetricsTracker getEtlMetricsTracker() {
        return etlMetricsTracker;
    }

    public void setEtlMetricsTracker(final EtlMetricsTracker etlMetricsTracker) {
        this.etlMetricsTracker = etlMetricsTracker;
    }
}
