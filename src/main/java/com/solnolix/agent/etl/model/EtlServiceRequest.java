/*
 * Holds a request read from JSON: a named scenario with its connections and datasets.
 */
package com.solnolix.agent.etl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One run described in JSON: its connections and the datasets copied between them.
 */
public class EtlServiceRequest {
    /**
     * Becomes the scenario name.
     */
    private String name;
    /**
     * Both lists start empty, so a request that gives only a name yields a scenario with no
     * sources or destinations.
     */
    private List<Connection> connections = new ArrayList<>();
    private List<Dataset> datasets = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(final List<Connection> connections) {
        this.connections = connections;
    }

    public List<Dataset> getDatasets() {
        return datasets;
    }

    public void setDatasets(final List<Dataset> datasets) {
        this.datasets = datasets;
    }
}
