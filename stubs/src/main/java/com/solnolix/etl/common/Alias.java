// Stand-in for the ETL framework that the agent runs on, which is not served: a connection.
package com.solnolix.etl.common;

public class Alias {
    private String name;
    private String jdbcDriverClass;
    private String url;
    private String userId;
    private String password;
    private String params;
    private String initSql;
    private boolean autoCommit;
    private boolean readOnly;
    private String connectorClassName;
    private String transport;

    public Alias copy(final String newName) {
        final Alias alias = new Alias();
        alias.name = newName;
        alias.jdbcDriverClass = jdbcDriverClass;
        alias.url = url;
        alias.userId = userId;
        alias.password = password;
        alias.params = params;
        alias.initSql = initSql;
        alias.autoCommit = autoCommit;
        alias.readOnly = readOnly;
        alias.connectorClassName = connectorClassName;
        alias.transport = transport;

        return alias;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    public void setJdbcDriverClass(final String jdbcDriverClass) {
        this.jdbcDriverClass = jdbcDriverClass;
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

    public String getParams() {
        return params;
    }

    public void setParams(final String params) {
        this.params = params;
    }

    public String getInitSql() {
        return initSql;
    }

    public void setInitSql(final String initSql) {
        this.initSql = initSql;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(final boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getConnectorClassName() {
        return connectorClassName;
    }

    public void setConnectorClassName(final String connectorClassName) {
        this.connectorClassName = connectorClassName;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(final String transport) {
        this.transport = transport;
    }
}
