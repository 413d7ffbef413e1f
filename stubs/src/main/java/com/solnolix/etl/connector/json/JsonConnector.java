// Stand-in for the ETL framework that the agent runs on, which is not served: a JSON array of
// objects.
package com.solnolix.etl.connector.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnolix.etl.connector.FileConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonConnector implements FileConnector {
    @Override
    public void write(final File file, final String[] columns, final List<Object[]> rows,
                      final Map<String, String> params) throws Exception {
        final List<Map<String, Object>> objects = new ArrayList<>();

        for (final Object[] row : rows) {
            final Map<String, Object> object = new LinkedHashMap<>();

            for (int i = 0; i < columns.length; i++)
                object.put(columns[i], row[i] == null || row[i] instanceof Number || row[i] instanceof Boolean ?
                        row[i] : row[i].toString());

            objects.add(object);
        }

        new ObjectMapper().writeValue(file, objects);
    }
}
