/*
 * Runs a format importer the way the host application does and prints what it reads. importerFor
 * picks the importer from the file's extension and initializes it with a site holding the
 * name=value properties, a mapping of the whole file and the row limit; every later step needs
 * that site. readSheets, readColumns and importRows each open the file again on their own stream.
 * readColumns must come before importRows, because importRows stores those columns on the mapping
 * and makes them the consumer's target attributes. The exit code is 2 for a missing file argument
 * and 1 for a DBException.
 */
package com.renritor.data.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IMultiStreamDataImporter;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.importer.StreamImporterAbstract;
import org.jkiss.utils.CommonUtils;

/**
 * Does the host application's part: runs the importer of a file and prints what it reads.
 * Usage: ImportExample FILE [name=value ...]
 */
public class ImportExample {

    public static void main(String[] args) throws IOException {
        // Without a file argument nothing can be picked, so the run stops with code 2 before any
        // importer is made.
        if (args.length == 0) {
            System.err.println("Usage: ImportExample FILE [name=value ...]");
            System.exit(2);
        }
        try {
            // The first argument is the file and the rest are properties; with only a file,
            // copyOfRange(args, 1, 1) gives an empty array and so an empty map.
            StreamImporterAbstract importer = importerFor(new File(args[0]), properties(Arrays.copyOfRange(args, 1, args.length)));
            // Only importers that list several entities have sheets; readSheets casts without
            // checking, so this test has to come first.
            if (importer instanceof IMultiStreamDataImporter) {
                for (StreamEntityMapping sheet : readSheets(importer)) {
                    System.out.println("Sheet: " + sheet.getEntityName());
                }
            }
            // The same column list is printed and then passed to importRows, so the printed rows
            // line up with these columns.
            List<StreamDataImporterColumnInfo> columns = readColumns(importer);
            for (StreamDataImporterColumnInfo column : columns) {
                System.out.println("Column: " + column.getName() + " " + column.getDataKind() + " " + column.getTypeName());
            }
            for (Object[] row : importRows(importer, columns)) {
                System.out.println(Arrays.toString(row));
            }
        } catch (DBException e) {
            // The importers wrap the cause, which holds the telling part, e.g. "Empty XLSX file".
            StringBuilder message = new StringBuilder(e.getMessage());
            // Joins each message down the cause chain: a DBException "A" caused by "B" prints as
            // "A: B".
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                message.append(": ").append(cause.getMessage());
            }
            System.err.println(message);
            System.exit(1);
        }
    }

    /**
     * The processor properties of name=value pairs.
     */
    @NotNull
    public static Map<String, Object> properties(@NotNull String... pairs) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (String pair : pairs) {
            // The limit of 2 splits only at the first '=', so "a=b=c" gives name "a" and value
            // "b=c". A pair with no '=' such as "header" maps to "". A repeated name keeps its
            // first place in the map but takes the last value.
            String[] nameValue = pair.split("=", 2);
            properties.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return properties;
    }

    /**
     * The importer of the file's extension, handed a site with the properties as the host would.
     */
    @NotNull
    public static StreamImporterAbstract importerFor(@NotNull File file, @NotNull Map<String, Object> properties) throws DBException {
        // Lower-casing lets "BOOK.XLSX" match the same as "book.xlsx".
        String name = file.getName().toLowerCase();
        StreamImporterAbstract importer;
        if (name.endsWith(".xlsx")) {
            importer = new DataImporterXLSX();
        } else if (name.endsWith(".xml")) {
            importer = new DataImporterXML();
        } else {
            // Any other extension fails here, before the file is opened.
            throw new DBException("No importer for '" + file.getName() + "': .xml or .xlsx expected");
        }
        // The mapping covers the whole file, named after it, and is not a child; sheet mappings
        // come only from readSheets.
        StreamEntityMapping source = new StreamEntityMapping(file, file.getName(), false);
        // An absent maxRows falls back to the default 0, which Settings treats as no limit.
        IStreamDataImporterSite.Settings settings = new IStreamDataImporterSite.Settings(CommonUtils.toInt(properties.get("maxRows"), 0));
        // Each getter returns the same object on every call, so the importer sees the caller's own
        // properties map and this one mapping.
        importer.init(new IStreamDataImporterSite() {
            @Override
            public Map<String, Object> getProcessorProperties() {
                return properties;
            }

            @Override
            public StreamEntityMapping getSourceObject() {
                return source;
            }

            @Override
            public Settings getSettings() {
                return settings;
            }
        });
        return importer;
    }

    @NotNull
    public static List<StreamEntityMapping> readSheets(@NotNull StreamImporterAbstract importer) throws DBException, IOException {
        // The source comes from the site, so the importer must have been initialized by
        // importerFor; otherwise getSite() returns null.
        StreamEntityMapping source = importer.getSite().getSourceObject();
        // try-with-resources closes the stream even when the importer throws.
        try (InputStream in = new FileInputStream(source.getInputFile())) {
            return ((IMultiStreamDataImporter) importer).readEntitiesInfo(source, in);
        }
    }

    @NotNull
    public static List<StreamDataImporterColumnInfo> readColumns(@NotNull StreamImporterAbstract importer) throws DBException, IOException {
        StreamEntityMapping source = importer.getSite().getSourceObject();
        try (InputStream in = new FileInputStream(source.getInputFile())) {
            return importer.readColumnsInfo(source, in);
        }
    }

    /**
     * Imports into a table writer whose target attributes are the columns, as the host does, and
     * returns the rows it received.
     */
    @NotNull
    public static List<Object[]> importRows(@NotNull StreamImporterAbstract importer, @NotNull List<StreamDataImporterColumnInfo> columns) throws DBException, IOException {
        StreamEntityMapping source = importer.getSite().getSourceObject();
        // Stores the columns on the mapping before the import, as the host does with what
        // readColumnsInfo returned.
        source.setStreamColumns(columns);
        DatabaseTransferConsumer consumer = new DatabaseTransferConsumer(columns);
        try (InputStream in = new FileInputStream(source.getInputFile())) {
            // The new monitor never reports cancellation, so the import runs to the end of the
            // stream.
            importer.runImport(new DBRProgressMonitor(), source.getDataSource(), in, consumer);
        }
        // The consumer keeps each row array in the order it was fetched.
        return consumer.getRows();
    }
}
