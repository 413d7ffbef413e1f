// Stand-in for the ETL framework that the agent runs on, which is not served: runs the COPY INTO
// text on its connection, as SqlTask does.
package com.solnolix.etl.core.task.snowflake;

import com.solnolix.etl.core.task.common.SqlTask;

public class CopyIntoTableTask extends SqlTask {
}
