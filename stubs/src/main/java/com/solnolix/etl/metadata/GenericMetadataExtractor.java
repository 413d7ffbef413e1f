// Stand-in for the ETL framework that the agent runs on, which is not served: creates a missing
// destination table from a result's columns.
package com.solnolix.etl.metadata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

public class GenericMetadataExtractor {
    public void createTable(final Connection connection, final String table, final ResultSetMetaData columns)
            throws Exception {
        for (final String name : new String[]{table, table.toUpperCase(), table.toLowerCase()}) {
            try (ResultSet tables = connection.getMetaData().getTables(null, null, name, null)) {
                if (tables.next()) return;
            }
        }

        final StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");

        for (int i = 1; i <= columns.getColumnCount(); i++) {
            sql.append(i > 1 ? ", " : "").append(columns.getColumnLabel(i)).append(' ')
                    .append(columns.getColumnTypeName(i));

            switch (columns.getColumnType(i)) {
                case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
                    sql.append('(').append(columns.getPrecision(i)).append(')');
                    break;
                case Types.DECIMAL: case Types.NUMERIC:
                    sql.append('(').append(columns.getPrecision(i)).append(", ").append(columns.getScale(i)).append(')');
                    break;
                default:
                    break;
            }
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute(sql.append(')').toString());
        }
    }
}
