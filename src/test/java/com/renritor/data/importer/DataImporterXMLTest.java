/*
 * Writes XML text to a file in a per-test temporary directory and runs the XML importer through
 * ImportExample's helpers. The tests check which columns are found from row children and
 * attributes, the order of values in a row, null for a missing column, rows found at any depth,
 * strictFormat, and the error for malformed input. Values are expected back as text such as "1"
 * and "true", and " Bob " is expected trimmed to "Bob".
 */
package com.renritor.data.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.importer.StreamImporterAbstract;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the XML importer as the host joins it, through ImportExample.
 */
class DataImporterXMLTest {

    /**
     * The two person rows share only name: the first adds id and the second adds active. This lets
     * the tests check both discovery order and null filling.
     */
    private static final String PEOPLE = "<people><person><id>1</id><name>Ann</name></person>"
        + "<person><active>true</active><name> Bob </name></person></people>";

    @TempDir
    Path dir;

    private StreamImporterAbstract importer(String xml, String... properties) throws Exception {
        // Every call writes rows.xml again, so a test that makes two importers reads whatever XML
        // it wrote last.
        Path file = Files.writeString(dir.resolve("rows.xml"), xml);
        return ImportExample.importerFor(file.toFile(), ImportExample.properties(properties));
    }

    private static List<String> names(List<StreamDataImporterColumnInfo> columns) {
        return columns.stream().map(StreamDataImporterColumnInfo::getName).toList();
    }

    private static List<List<Object>> rows(StreamImporterAbstract importer) throws Exception {
        return ImportExample.importRows(importer, ImportExample.readColumns(importer)).stream().map(Arrays::asList).toList();
    }

    @Test
    void detectsColumnsOfRowChildrenInDiscoveryOrder() throws Exception {
        List<StreamDataImporterColumnInfo> columns = ImportExample.readColumns(importer(PEOPLE));
        // active is found only in the second row, so it comes after the columns of the first row.
        assertEquals(List.of("id", "name", "active"), names(columns));
        assertEquals(List.of(DBPDataKind.NUMERIC, DBPDataKind.STRING, DBPDataKind.BOOLEAN), columns.stream().map(StreamDataImporterColumnInfo::getDataKind).toList());
    }

    @Test
    void importsRowsInColumnOrderWithMissingColumnsAsNull() throws Exception {
        // A column that a row lacks is null in that row. Values stay text even where the column's
        // kind is NUMERIC or BOOLEAN.
        assertEquals(List.of(Arrays.asList("1", "Ann", null), Arrays.asList(null, "Bob", "true")), rows(importer(PEOPLE)));
    }

    @Test
    void readsColumnsFromAttributesOrBoth() throws Exception {
        String xml = "<people><person id=\"1\"><name>Ann</name></person></people>";
        // With columnReadMethod=attributes the name child is ignored. With columnReadMethod=both
        // the attribute id comes before the child name.
        StreamImporterAbstract attributes = importer(xml, "columnReadMethod=attributes");
        assertEquals(List.of("id"), names(ImportExample.readColumns(attributes)));
        assertEquals(List.of(List.of("1")), rows(attributes));

        StreamImporterAbstract both = importer(xml, "columnReadMethod=both");
        assertEquals(List.of("id", "name"), names(ImportExample.readColumns(both)));
        assertEquals(List.of(List.of("1", "Ann")), rows(both));
    }

    @Test
    void itemElementMakesRowsAtAnyDepth() throws Exception {
        String xml = "<library><shelf><book><title>Dune</title></book></shelf><book><title>Emma</title></book></library>";
        // The nested book inside shelf and the direct book are both rows, in document order.
        assertEquals(List.of(List.of("Dune"), List.of("Emma")), rows(importer(xml, "itemElement=book")));
    }

    @Test
    void strictFormatRefusesASecondRowName() throws Exception {
        String xml = "<rows><row><a>1</a></row><item><a>2</a></item></rows>";
        // By default a row may be named either row or item.
        assertEquals(List.of(List.of("1"), List.of("2")), rows(importer(xml)));

        DBException error = assertThrows(DBException.class, () -> ImportExample.readColumns(importer(xml, "strictFormat=true")));
        // The exact message is passed to the assertion so that it shows up if the test fails.
        assertTrue(error.getCause().getMessage().startsWith("Inconsistent XML format"), error.getCause().getMessage());
    }

    @Test
    void malformedXmlIsADBException() {
        // The row element is never closed, and the parse error is expected to come back as a
        // DBException.
        assertThrows(DBException.class, () -> ImportExample.readColumns(importer("<rows><row><a>1</a></rows>")));
    }
}
