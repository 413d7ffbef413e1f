// Stand-in for the ETL framework that the agent runs on, which is not served: what Source and
// Destination share.
package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.Variable;
import com.solnolix.util.ListHashMap;

public class Block {
    private String name;
    private boolean enabled = true;
    private ListHashMap<String, Variable> variables;
    private ListHashMap<String, Task> tasks;
    private ListHashMap<String, Task> postTasks;
    private ListHashMap<String, Task> onExceptionTasks;
    private String connectionName;
    private String objectName;
    private String driverClassName;
    private boolean empty;
    private boolean metrics;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public ListHashMap<String, Variable> getVariables() {
        return variables;
    }

    public void setVariables(final ListHashMap<String, Variable> variables) {
        this.variables = variables;
    }

    public ListHashMap<String, Task> getTasks() {
        return tasks;
    }

    public void setTasks(final ListHashMap<String, Task> tasks) {
        this.tasks = tasks;
    }

    public ListHashMap<String, Task> getPostTasks() {
        return postTasks;
    }

    public void setPostTasks(final ListHashMap<String, Task> postTasks) {
        this.postTasks = postTasks;
    }

    public ListHashMap<String, Task> getOnExceptionTasks() {
        return onExceptionTasks;
    }

    public void setOnExceptionTasks(final ListHashMap<String, Task> onExceptionTasks) {
        this.onExceptionTasks = onExceptionTasks;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(final String connectionName) {
        this.connectionName = connectionName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(final String objectName) {
        this.objectName = objectName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(final String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setIsEmpty(final boolean empty) {
        this.empty = empty;
    }

    public void enableMetrics(final boolean metrics) {
        this.metrics = metrics;
    }
}
