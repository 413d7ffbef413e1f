// Stand-in for the ETL framework that the agent runs on, which is not served: runs the task's SQL.
package com.solnolix.etl.core.task.common;

import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.engine.OnTask;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.util.Utils;

import java.sql.Connection;
import java.sql.Statement;

public class SqlTask implements OnTask {
    @Override
    public void execute(final Scenario scenario, final Task task, final Connection connection) throws Exception {
        String code = task.getCode();

        // {FILE} with no value stands for the owner, the prefix of the files written for it.
        for (final Variable var : task.getVariables().values())
            code = Utils.findAndReplace(code, "{" + var.getName() + "}", var.getValue() == null &&
                    "FILE".equals(var.getName()) ? task.getOwner().getName() : var.getValue(), false);

        try (Statement statement = connection.createStatement()) {
            statement.execute(code);
        }
    }
}
