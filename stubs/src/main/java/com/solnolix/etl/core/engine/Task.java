// Stand-in for the ETL framework that the agent runs on, which is not served: a step run before,
// after or on the failure of its owner.
package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.Variable;
import com.solnolix.util.ListHashMap;

public class Task {
    private String name;
    private String connectionName;
    private String scope;
    private String className;
    private OnTask onTask;
    private String code;
    private Block owner;
    private String conditionLang;
    private String conditionCode;
    private int onExceptionAction;
    private final ListHashMap<String, Variable> variables = new ListHashMap<>();
    private boolean noConnection;
    private boolean metrics;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(final String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * "pre", "after" or "onexception".
     */
    public void parseScope(final String scope) {
        this.scope = scope.toLowerCase();
    }

    public String getScope() {
        return scope;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public OnTask getOnTask() {
        return onTask;
    }

    public void setOnTask(final OnTask onTask) {
        this.onTask = onTask;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public Block getOwner() {
        return owner;
    }

    public void setOwner(final Block owner) {
        this.owner = owner;
    }

    public String getConditionLang() {
        return conditionLang;
    }

    public void setConditionLang(final String conditionLang) {
        this.conditionLang = conditionLang;
    }

    public String getConditionCode() {
        return conditionCode;
    }

    public void setConditionCode(final String conditionCode) {
        this.conditionCode = conditionCode;
    }

    public int getOnExceptionAction() {
        return onExceptionAction;
    }

    public void setOnExceptionAction(final int onExceptionAction) {
        this.onExceptionAction = onExceptionAction;
    }

    public ListHashMap<String, Variable> getVariables() {
        return variables;
    }

    public void addVariable(final Variable variable) {
        variables.put(variable.getName(), variable);
    }

    public String getVariableValue(final String name) {
        return EtlProcess.value(variables, name);
    }

    public boolean isNoConnection() {
        return noConnection;
    }

    public void setNoConnection(final boolean noConnection) {
        this.noConnection = noConnection;
    }

    public void enableMetrics(final boolean metrics) {
        this.metrics = metrics;
    }
}
