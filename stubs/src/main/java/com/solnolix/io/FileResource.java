// Stand-in for the ETL framework that the agent runs on, which is not served: a local file.
package com.solnolix.io;

import java.io.File;

public class FileResource {
    private final File file;

    public FileResource(final File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public long getLastModified() {
        return file.lastModified();
    }
}
