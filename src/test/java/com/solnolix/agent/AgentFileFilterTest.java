/*
 * Checks that AgentFileFilter remembers which files it has seen for one id across read and store.
 * The setup creates an app root and one file, records the file through exists, and stores the
 * state. Each test then reads the stored state back before checking the same file.
 */
package com.solnolix.agent;

import com.solnolix.io.FileResource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AgentFileFilterTest {
    /**
     * The corrupt-store test writes data/s1/metrics/fetch.json, which is where the state for this
     * id is kept.
     */
    private static final String ID = "s1+fetch";

    @TempDir
    Path root;

    private File file;
    private final AgentFileFilter filter = new AgentFileFilter();

    @BeforeEach
    public void storeOneFile() throws Exception {
        AppRoot.write(root);
        file = Files.writeString(root.resolve("a.csv"), "a").toFile();
        filter.read(ID);
        // The first exists call for an unseen file records it, so store has an entry to save.
        filter.exists("copy", new FileResource(file));
        filter.store(ID);
    }

    @Test
    public void corruptStoreCountsEveryFileAsNew() throws Exception {
        Files.writeString(root.resolve("data/s1/metrics/fetch.json"), "{not json");
        filter.read(ID);

        assertFalse(filter.exists("copy", new FileResource(file)));
    }

    @Test
    public void rewrittenFileIsNew() throws Exception {
        filter.read(ID);
        assertTrue(filter.exists("copy", new FileResource(file)));

        // Moving the modification time back one minute is enough for the stored entry to stop
        // matching.
        file.setLastModified(file.lastModified() - 60000);

        assertFalse(filter.exists("copy", new FileResource(file)));
    }
}
