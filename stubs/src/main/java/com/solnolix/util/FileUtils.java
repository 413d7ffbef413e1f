// Stand-in for the ETL framework that the agent runs on, which is not served: file helpers.
package com.solnolix.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

public class FileUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static boolean fileExists(final String fileName) {
        return fileName != null && new File(fileName).exists();
    }

    public static void mkDir(final String folder) {
        new File(folder).mkdirs();
    }

    /**
     * Writes the object with its class name, so that it is read back as the same class.
     */
    public static void writeObjectToJson(final String fileName, final Object object) throws Exception {
        final File file = new File(fileName);
        file.getAbsoluteFile().getParentFile().mkdirs();

        final ObjectNode node = MAPPER.createObjectNode();
        node.put("class", object.getClass().getName());
        node.set("value", MAPPER.valueToTree(object));

        MAPPER.writeValue(file, node);
    }

    public static Object readObjectFromJson(final String fileName, final boolean flag) throws Exception {
        final JsonNode node = MAPPER.readTree(new File(fileName));

        return MAPPER.treeToValue(node.get("value"), Class.forName(node.get("class").asText()));
    }
}
