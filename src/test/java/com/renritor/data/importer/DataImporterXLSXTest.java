/*
 * Builds small workbooks with Apache POI in a per-test temporary directory and runs the XLSX
 * importer through ImportExample's helpers. The tests check column names, kinds and type names,
 * the listing of sheets, the choice of sheet, the error for an empty sheet, skipped rows, the
 * maxRows limit and how cell values are converted. Each helper call reads the file afresh, so one
 * workbook can be read several times with different properties.
 */
package com.renritor.data.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.importer.StreamImporterAbstract;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the XLSX importer as the host joins it, through ImportExample, on workbooks made here.
 */
class DataImporterXLSXTest {

    /**
     * JUnit gives each test a new directory, so every test may reuse the file name book.xlsx.
     */
    @TempDir
    Path dir;

    private File workbook(Consumer<XSSFWorkbook> fill) throws Exception {
        File file = dir.resolve("book.xlsx").toFile();
        // Resources close in reverse order, so the workbook is fully written to the output stream
        // before that stream closes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            fill.accept(workbook);
            workbook.write(out);
        }
        return file;
    }

    /**
     * Appends a row of these values; a null makes a blank cell.
     */
    private static void row(Sheet sheet, Object... values) {
        // The physical row count is the next free index because rows are only ever appended here:
        // after rows 0 and 1 it is 2. A call with no values still makes a row, and that row counts
        // too.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.length; i++) {
            Cell cell = row.createCell(i);
            // Every number is stored as a double, so an integer 1 is written as 1.0; the tests
            // therefore expect 1.0 back.
            if (values[i] instanceof Number number) {
                cell.setCellValue(number.doubleValue());
            } else if (values[i] instanceof Boolean bool) {
                cell.setCellValue(bool);
            } else if (values[i] instanceof String text) {
                cell.setCellValue(text);
            } else if (values[i] instanceof Date date) {
                // A date alone is stored as a number, so a date format is set to mark the cell as
                // a date. Each date cell gets a new style.
                cell.setCellValue(date);
                CellStyle style = sheet.getWorkbook().createCellStyle();
                style.setDataFormat(sheet.getWorkbook().createDataFormat().getFormat("yyyy-mm-dd"));
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * Two sheets: "First" with one column f, "Second" with one column s.
     */
    private File twoSheets() throws Exception {
        // The sheets are created in this order, and the tests expect First before Second.
        return workbook(book -> {
            Sheet first = book.createSheet("First");
            row(first, "f");
            row(first, "one");
            Sheet second = book.createSheet("Second");
            row(second, "s");
            row(second, "two");
        });
    }

    private static List<String> names(List<StreamDataImporterColumnInfo> columns) {
        return columns.stream().map(StreamDataImporterColumnInfo::getName).toList();
    }

    /**
     * Uses a fresh importer on each call and reads the columns before the rows. The arrays are
     * wrapped with Arrays::asList because arrays compare by identity, while lists compare by their
     * elements.
     */
    private static List<List<Object>> rows(File file, String... properties) throws Exception {
        StreamImporterAbstract importer = ImportExample.importerFor(file, ImportExample.properties(properties));
        return ImportExample.importRows(importer, ImportExample.readColumns(importer)).stream().map(Arrays::asList).toList();
    }

    @Test
    void detectsColumnNamesFromHeaderAndKindsFromSamples() throws Exception {
        File file = workbook(book -> {
            Sheet sheet = book.createSheet("People");
            // A new Date(0) is the epoch instant; with the yyyy-mm-dd format set by row(), the
            // born column is expected to be DATETIME.
            row(sheet, "id", "name", "born", "active", "score");
            row(sheet, 1, "Ann", new Date(0), true, 2.5);
        });
        List<StreamDataImporterColumnInfo> columns = ImportExample.readColumns(ImportExample.importerFor(file, ImportExample.properties("header=top")));
        assertEquals(List.of("id", "name", "born", "active", "score"), names(columns));
        assertEquals(List.of(DBPDataKind.NUMERIC, DBPDataKind.STRING, DBPDataKind.DATETIME, DBPDataKind.BOOLEAN, DBPDataKind.NUMERIC),
            columns.stream().map(StreamDataImporterColumnInfo::getDataKind).toList());
        // A fraction must not be typed as an integer.
        assertEquals(List.of("INT", "DOUBLE"), List.of(columns.get(0).getTypeName(), columns.get(4).getTypeName()));
    }

    @Test
    void manySheetsTypeEachSheetsColumnsFromItsOwnRows() throws Exception {
        File file = workbook(book -> {
            Sheet numbers = book.createSheet("Numbers");
            row(numbers, "n");
            row(numbers, 1);
            Sheet flags = book.createSheet("Flags");
            row(flags, "flag");
            row(flags, true);
        });
        // With manySheets=true the columns of all sheets come back in one list, in sheet order.
        // Each column's kind is expected to come from its own sheet's rows.
        List<StreamDataImporterColumnInfo> columns = ImportExample.readColumns(ImportExample.importerFor(file, ImportExample.properties("header=top", "manySheets=true")));
        assertEquals(List.of("n", "flag"), names(columns));
        assertEquals(List.of(DBPDataKind.NUMERIC, DBPDataKind.BOOLEAN), columns.stream().map(StreamDataImporterColumnInfo::getDataKind).toList());
    }

    @Test
    void listsOneChildMappingPerSheet() throws Exception {
        // No properties are passed: listing the sheets needs no header setting.
        List<StreamEntityMapping> sheets = ImportExample.readSheets(ImportExample.importerFor(twoSheets(), ImportExample.properties()));
        assertEquals(List.of("First", "Second"), sheets.stream().map(StreamEntityMapping::getEntityName).toList());
        assertTrue(sheets.stream().allMatch(StreamEntityMapping::isChild));
    }

    @Test
    void importsRowsSkippingHeaderAndBlankRows() throws Exception {
        File file = workbook(book -> {
            Sheet sheet = book.createSheet("People");
            row(sheet, "id", "name");
            row(sheet, 1, "Ann");
            row(sheet, null, null);
            row(sheet, 2, "Bob");
        });
        // The ids come back as 1.0 and 2.0 because row() stores numbers as doubles.
        assertEquals(List.of(List.of(1.0, "Ann"), List.of(2.0, "Bob")), rows(file, "header=top", "columnTypeSamplesCount=1"));
    }

    @Test
    void withoutHeaderNamesAreGeneratedAndUnsampledColumnsAreVarchar() throws Exception {
        // Without header=top the single row counts as data, so no column names are read from it.
        File file = workbook(book -> row(book.createSheet("Only"), "a", "b"));
        List<StreamDataImporterColumnInfo> columns = ImportExample.readColumns(ImportExample.importerFor(file, ImportExample.properties()));
        assertEquals(List.of("Column1", "Column2"), names(columns));
        assertEquals(List.of("VARCHAR", "VARCHAR"), columns.stream().map(StreamDataImporterColumnInfo::getTypeName).toList());
        assertEquals(List.of(List.of("a", "b")), rows(file));
    }

    @Test
    void sheetIsChosenBySpecificNameOrChildMapping() throws Exception {
        File file = twoSheets();
        // specificSheetName picks a sheet by name; an unknown name is expected to fall back to the
        // first sheet, which gives "one".
        assertEquals(List.of(List.of("two")), rows(file, "header=top", "specificSheetName=Second"));
        assertEquals(List.of(List.of("one")), rows(file, "header=top", "specificSheetName=Missing"));

        StreamImporterAbstract importer = ImportExample.importerFor(file, ImportExample.properties("header=top"));
        try (InputStream in = new FileInputStream(file)) {
            // Passing the child mapping of Second, the second sheet listed, reads that sheet's
            // header "s". A new stream is needed because readSheets closed its own.
            assertEquals(List.of("s"), names(importer.readColumnsInfo(ImportExample.readSheets(importer).get(1), in)));
        }
    }

    @Test
    void emptySheetIsADBException() throws Exception {
        File file = workbook(book -> book.createSheet("Empty"));
        DBException error = assertThrows(DBException.class, () -> ImportExample.readColumns(ImportExample.importerFor(file, ImportExample.properties())));
        // The telling message sits on the cause, not on the DBException itself, which is why main
        // prints the whole cause chain.
        assertEquals("Empty XLSX file", error.getCause().getMessage());
    }

    @Test
    void rowWithoutCellsIsSkippedUnlessSkipEmptyRowsIsFalse() throws Exception {
        File file = workbook(book -> {
            Sheet sheet = book.createSheet("Rows");
            row(sheet, "a", "b");
            // row() with no values makes a row that has no cells.
            row(sheet);
            row(sheet, "x", "y");
        });
        assertEquals(List.of(List.of("x", "y")), rows(file, "header=top"));
        // With skipEmptyRows=false the cell-less row comes back as two nulls, one per column.
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(List.of(Arrays.asList(null, null), List.of("x", "y")), rows(file, "header=top", "skipEmptyRows=false"));
    }

    @Test
    void maxRowsCountsTheRowsReadAfterTheHeader() throws Exception {
        File file = workbook(book -> {
            Sheet sheet = book.createSheet("Rows");
            for (String value : List.of("a", "b", "c", "d")) {
                row(sheet, value);
            }
        });
        // Without a header the limit of 2 gives a and b. With header=top, a becomes the header and
        // the limit counts the rows after it, giving b and c.
        assertEquals(List.of(List.of("a"), List.of("b")), rows(file, "maxRows=2"));
        assertEquals(List.of(List.of("b"), List.of("c")), rows(file, "header=top", "maxRows=2"));
    }

    @Test
    void numericCellIsReadAsTextForAStringTargetAndShortRowsArePadded() throws Exception {
        File file = workbook(book -> {
            Sheet sheet = book.createSheet("Codes");
            row(sheet, "code", "count", "note");
            row(sheet, "a", 1, "n");
            row(sheet, 7, 2);
        });
        // The code column starts with the text "a", so the numeric cell 7 beneath it comes back as
        // the text "7" rather than 7.0. The last row has only two cells, and its missing note is
        // padded with null.
        assertEquals(List.of(List.of("a", 1.0, "n"), Arrays.asList("7", 2.0, null)), rows(file, "header=top"));
    }
}
