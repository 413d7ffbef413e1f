// Stand-in for the ETL framework that the agent runs on, which is not served: a named value.
package com.solnolix.etl.common;

public class Variable {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
