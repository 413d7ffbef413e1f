package com.solnolix.agent;

import com.solnolix.io.FileResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AgentFileFilterTest {
    @TempDir
    Path root;

    @Test
    public void corruptStoreCountsEveryFileAsNew() throws Exception {
        AppRoot.write(root);
        final File file = Files.writeString(root.resolve("a.csv"), "a").toFile();
        final AgentFileFilter filter = new AgentFileFilter();
        filter.read("s1+fetch");
        filter.exists("copy", new FileResource(file));
        filter.store("s1+fetch");

        Files.writeString(root.resolve("data/s1/metrics/fetch.json"), "{not json");
        filter.read("s1+fetch");

        assertFalse(filter.exists("copy", new FileResource(file)));
    }

    @Test
    public void rewrittenFileIsNew() throws Exception {
        AppRoot.write(root);
        final File file = Files.writeString(root.resolve("a.csv"), "a").toFile();
        final AgentFileFilter filter = new AgentFileFilter();
        filter.read("s1+fetch");
        filter.exists("copy", new FileResource(file));
        filter.store("s1+fetch");
        filter.read("s1+fetch");
        assertTrue(filter.exists("copy", new FileResource(file)));

        file.setLastModified(file.lastModified() - 60000);

        assertFalse(filter.exists("copy", new FileResource(file)));
    }
}
