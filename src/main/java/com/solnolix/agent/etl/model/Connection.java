/*
 * Holds one connection of a JSON request, which MappingUtils turns into an alias.
 */
package com.solnolix.agent.etl.model;

/**
 * A JDBC connection, or, without a driver, a file written at its url.
 */
public class Connection {
    /**
     * Also serves as the alias key, which datasets use as their source and destination.
     */
    private String name;
    /**
     * When blank, the connection is mapped to a text-file connector instead of JDBC.
     */
    private String driver;
    /**
     * For a file connection, the extension of this url sets the extension of the files written.
     */
    private String url;
    private String userId;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(final String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
