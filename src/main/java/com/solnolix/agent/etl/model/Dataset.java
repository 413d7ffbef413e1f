/*
 * Holds one dataset of a JSON request, which MappingUtils turns into one source and one
 * destination.
 */
package com.solnolix.agent.etl.model;

/**
 * The rows of sql, read on the source connection and written to the destination connection's
 * table or file.
 */
public class Dataset {
    /**
     * Upper-cased to name the source and destination, so it must not be null.
     */
    private String name;
    /**
     * Connection name for the source; it must match a Connection name.
     */
    private String source;
    private String sql;
    /**
     * Connection name for the destination; it must match a Connection name, because the mapping
     * looks it up.
     */
    private String destination;
    /**
     * Read only when the destination connection has a driver.
     */
    private String table;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(final String sql) {
        this.sql = sql;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(final String destination) {
        this.destination = destination;
    }

    public String getTable() {
        return table;
    }

    public void setTable(final String table) {
        this.table = table;
    }
}
