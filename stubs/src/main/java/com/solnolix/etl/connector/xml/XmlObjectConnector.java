// Stand-in for the ETL framework that the agent runs on, which is not served: one element per row.
package com.solnolix.etl.connector.xml;

import com.solnolix.etl.connector.FileConnector;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class XmlObjectConnector implements FileConnector {
    @Override
    public void write(final File file, final String[] columns, final List<Object[]> rows,
                      final Map<String, String> params) throws Exception {
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument();
            xml.writeStartElement("rows");

            for (final Object[] row : rows) {
                xml.writeStartElement("row");

                for (int i = 0; i < columns.length; i++) {
                    xml.writeStartElement(columns[i]);
                    if (row[i] != null) xml.writeCharacters(row[i].toString());
                    xml.writeEndElement();
                }

                xml.writeEndElement();
            }

            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
    }
}
