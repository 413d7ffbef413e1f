// Stand-in for the ETL framework that the agent runs on, which is not served: copies, moves, zips
// or deletes local files, as its variables say.
package com.solnolix.etl.core.task.common;

import com.solnolix.etl.core.engine.FileFilter;
import com.solnolix.etl.core.engine.OnTask;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.io.FileProcessor;
import com.solnolix.io.FileResource;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileManagerTask implements OnTask {
    private static void checkLocal(final String type) {
        if (!Utils.isNothing(type) && !type.equals("file") && !type.equals(FileProcessor.class.getName()))
            throw new IllegalArgumentException("Unsupported file transport " + type);
    }

    @Override
    public void execute(final Scenario scenario, final Task task, final Connection connection) throws Exception {
        final String command = Utils.makeString(task.getVariableValue("COMMAND")).toLowerCase();
        final String mask = task.getVariableValue("FILES");
        checkLocal(task.getVariableValue("SOURCE_TYPE"));
        checkLocal(task.getVariableValue("DESTINATION_TYPE"));

        final File[] files = new File(Utils.makeString(task.getVariableValue("SOURCE_FOLDER"))).listFiles(file ->
                file.isFile() && org.apache.commons.io.FilenameUtils.wildcardMatch(file.getName(), mask));
        if (files == null) return;
        Arrays.sort(files);

        Path destFolder = null;
        if (command.equals("copy") || command.equals("move")) {
            destFolder = Path.of(task.getVariableValue("DESTINATION_FOLDER"));
            Files.createDirectories(destFolder);
        }

        final String filterClass = task.getVariableValue("FILTER");
        final String id = scenario.getName() + "+" + task.getName();
        FileFilter filter = null;
        if (!Utils.isNothing(filterClass)) {
            filter = (FileFilter) Class.forName(filterClass).getDeclaredConstructor().newInstance();
            filter.read(id);
        }

        for (final File file : files) {
            if (filter != null && filter.exists(command, new FileResource(file))) continue;

            switch (command) {
                case "copy":
                    Files.copy(file.toPath(), destFolder.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
                    break;
                case "move":
                    Files.move(file.toPath(), destFolder.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
                    break;
                case "delete":
                    Files.delete(file.toPath());
                    break;
                case "zip":
                    final String zipName = FilenameUtils.getBaseName(file.getName()) + "." +
                            FilenameUtils.getExtension(task.getVariableValue("ZIP_FILENAME"));
                    try (OutputStream out = Files.newOutputStream(file.toPath().resolveSibling(zipName));
                         ZipOutputStream zip = new ZipOutputStream(out)) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        Files.copy(file.toPath(), zip);
                        zip.closeEntry();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported file command " + command);
            }
        }

        if (filter != null) filter.store(id);
    }
}
