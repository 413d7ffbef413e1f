// Stand-in for the ETL framework that the agent runs on, which is not served: a query.
package com.solnolix.etl.core.engine;

public class Source extends Block {
    private String sql;
    private String using;

    public String getSql() {
        return sql;
    }

    public void setSql(final String sql) {
        this.sql = sql;
    }

    public String getUsing() {
        return using;
    }

    public void setUsing(final String using) {
        this.using = using;
    }
}
