/*
 * Gives tests a throwaway app root and simple H2 access. write points the app.root system property
 * at a folder holding the settings. sql and column run statements on a JDBC url, and files lists
 * what a run produced.
 */
package com.solnolix.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A temporary app root for tests: its config/system.properties, and SQL on an H2 database.
 */
public class AppRoot {
    /**
     * Replaces system.properties with one line per setting and sets app.root for the whole JVM.
     * Factories must therefore be built after this call, and a second call overwrites the first.
     */
    public static void write(final Path root, final String... settings) throws Exception {
        Files.createDirectories(root.resolve("config"));
        Files.write(root.resolve("config/system.properties"), List.of(settings));
        System.setProperty("app.root", root.toString());
    }

    /**
     * Runs the statements in order on one connection, then closes it. In-memory H2 urls need
     * DB_CLOSE_DELAY=-1 to keep their data after that close.
     */
    public static void sql(final String url, final String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            for (final String sql : statements) statement.execute(sql);
        }
    }

    /**
     * Collects the first column of every row as a string, in the order the query returns them.
     */
    public static List<String> column(final String url, final String sql) throws Exception {
        final List<String> values = new ArrayList<>();

        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) values.add(result.getString(1));
        }

        return values;
    }

    /**
     * A missing folder gives an empty list. Subfolders are skipped, and names are sorted so tests
     * can index the result.
     */
    public static List<Path> files(final Path folder) throws Exception {
        if (!Files.isDirectory(folder)) return List.of();

        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }
}
