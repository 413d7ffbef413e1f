// Stand-in for the ETL framework that the agent runs on, which is not served: decides which files
// a file task passes over.
package com.solnolix.etl.core.engine;

import com.solnolix.io.FileResource;

public interface FileFilter {
    boolean exists(String action, FileResource file);

    void read(String name) throws Exception;

    void store(String name) throws Exception;
}
