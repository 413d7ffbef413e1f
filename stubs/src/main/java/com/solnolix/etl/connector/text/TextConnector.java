// Stand-in for the ETL framework that the agent runs on, which is not served: delimited text.
package com.solnolix.etl.connector.text;

import com.solnolix.etl.connector.FileConnector;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class TextConnector implements FileConnector {
    @Override
    public void write(final File file, final String[] columns, final List<Object[]> rows,
                      final Map<String, String> params) throws Exception {
        final String delimiter = params.getOrDefault("delimiter", ",");
        final String quote = Utils.makeString(params.get("charseparator"));

        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            if (Utils.str2Bool(params.get("firstrow"), false)) writeLine(out, columns, delimiter, quote);

            for (final Object[] row : rows) writeLine(out, row, delimiter, quote);
        }
    }

    private void writeLine(final Writer out, final Object[] values, final String delimiter, final String quote)
            throws Exception {
        for (int i = 0; i < values.length; i++) {
            String value = values[i] == null ? "" : values[i].toString();

            if (!quote.isEmpty() && (value.contains(delimiter) || value.contains(quote) ||
                    value.contains("\n") || value.contains("\r")))
                value = quote + value.replace(quote, quote + quote) + quote;

            out.write((i > 0 ? delimiter : "") + value);
        }

        out.write("\n");
    }
}
