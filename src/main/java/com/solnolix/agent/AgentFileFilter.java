package com.solnolix.agent;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.core.engine.FileFilter;
import com.solnolix.io.FileResource;
import com.solnolix.util.FileUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which files have been processed, keyed by name and last-modified time, and persists
 * that set as JSON between runs.
 */
public class AgentFileFilter implements FileFilter {
    private Set<String> files = new HashSet<>();

    /**
     * Checks whether the file has been seen already and remembers it if not.
     *
     * @param action action
     * @param file file
     * @return if file processed already
     */
    @Override
    public boolean exists(final String action,
                          final FileResource file) {
        // The same name with a new modification time makes a new key, so a rewritten file is
        // treated as unseen.
        final String key = file.getName() + "-" + file.getLastModified();

        final boolean exists = files.contains(key);

        if (!exists) files.add(key);

        return exists;
    }

    // the id is "folder+name"; the set is kept in folder/metrics/name.json
    private String getFileName(final String id) {
        final String[] parts = id.split("\\+");
        return SystemConfig.instance().getRootDataFolderPath() + parts[0] + "/metrics/" + parts[1] + ".json";
    }

    /**
     * Loads the set of processed files.
     *
     * @param name folder and name separated by "+"
     * @throws Exception
     */
    @Override
    public void read(final String name) throws Exception {
        files.clear();

        final String fileName = getFileName(name);

        if (FileUtils.fileExists(fileName)) {
            try {
                files = (Set<String>) FileUtils.readObjectFromJson(getFileName(name),
                        false);
            } catch (final Exception ex) {
                // An unreadable or corrupt file is dropped here and replaced by an empty set
                // below, so every file counts as new again.
                files = null;
            }
        }

        if (files == null) files = new HashSet<>();
    }

    /**
     * Stores the set of processed files and clears it.
     *
     * @param name folder and name separated by "+"
     * @throws Exception
     */
    @Override
    public void store(final String name) throws Exception {
        FileUtils.writeObjectToJson(getFileName(name), files);

        // Cleared after writing so the next read starts from the stored copy only.
        files.clear();
    }
}
