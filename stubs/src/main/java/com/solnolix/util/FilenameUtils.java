// Stand-in for the ETL framework that the agent runs on, which is not served: hands on to commons-io.
package com.solnolix.util;

public class FilenameUtils {
    public static String getName(final String fileName) {
        return org.apache.commons.io.FilenameUtils.getName(fileName);
    }

    public static String getExtension(final String fileName) {
        return org.apache.commons.io.FilenameUtils.getExtension(fileName);
    }

    public static String getBaseName(final String fileName) {
        return org.apache.commons.io.FilenameUtils.getBaseName(fileName);
    }

    public static String getPath(final String fileName) {
        return org.apache.commons.io.FilenameUtils.getPath(fileName);
    }

    public static String getFullPath(final String fileName) {
        return org.apache.commons.io.FilenameUtils.getFullPath(fileName);
    }
}
