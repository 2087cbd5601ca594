// Stand-in of the host application's mapping of a stream, or of one entity in it, to a target.
package org.jkiss.dbeaver.tools.transfer.stream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * The source of an import: a file, or one entity of it (a child), and the columns read from it.
 */
public class StreamEntityMapping {

    private final File inputFile;
    private final String entityName;
    private final boolean child;
    private final DBPDataSource dataSource = new DBPDataSource();
    private List<StreamDataImporterColumnInfo> streamColumns = new ArrayList<>();

    public StreamEntityMapping(File inputFile, String entityName, boolean child) {
        this.inputFile = inputFile;
        this.entityName = entityName;
        this.child = child;
    }

    public File getInputFile() {
        return inputFile;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isChild() {
        return child;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public List<StreamDataImporterColumnInfo> getStreamColumns() {
        return streamColumns;
    }

    // The host sets the columns that the importer's readColumnsInfo returned.
    public void setStreamColumns(List<StreamDataImporterColumnInfo> streamColumns) {
        this.streamColumns = streamColumns;
    }
}
