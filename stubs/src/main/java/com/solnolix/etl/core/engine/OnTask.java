// Stand-in for the ETL framework that the agent runs on, which is not served: what a task does.
package com.solnolix.etl.core.engine;

import java.sql.Connection;

public interface OnTask {
    void execute(Scenario scenario, Task task, Connection connection) throws Exception;
}
