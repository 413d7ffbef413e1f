// Stand-in for the ETL framework that the agent runs on, which is not served: the app's settings.
package com.solnolix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class SystemConfig {
    private static final SystemConfig INSTANCE = new SystemConfig();

    public static SystemConfig instance() {
        return INSTANCE;
    }

    private String getRoot() {
        final String root = new File(System.getProperty("app.root", System.getProperty("user.dir")))
                .getAbsolutePath();

        return root.endsWith("/") ? root : root + "/";
    }

    public String getConfigFolderName() {
        return getRoot() + "config/";
    }

    public String getRootDataFolderPath() {
        return getRoot() + "data/";
    }

    /**
     * The properties of system.properties in the config folder, in the file's order.
     */
    public Map<String, String> getSystemProperties() {
        final Map<String, String> props = new LinkedHashMap<>();
        final File file = new File(getConfigFolderName() + "system.properties");

        if (!file.isFile()) return props;

        try (InputStream in = new FileInputStream(file)) {
            new Properties() {
                @Override
                public synchronized Object put(final Object key, final Object value) {
                    return props.put((String) key, (String) value);
                }
            }.load(in);
        } catch (final Exception ex) {
            throw new IllegalStateException("Cannot read " + file, ex);
        }

        return props;
    }
}
