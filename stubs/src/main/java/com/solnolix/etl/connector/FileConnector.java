// Stand-in for the ETL framework that the agent runs on, which is not served: writes rows to a file
// in one format.
package com.solnolix.etl.connector;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface FileConnector {
    void write(File file, String[] columns, List<Object[]> rows, Map<String, String> params) throws Exception;
}
