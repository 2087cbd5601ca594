// Stand-in of the host application's column of a stream.
package org.jkiss.dbeaver.tools.transfer.stream;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * A column that an importer found in a stream, with the type its values suggest.
 */
public class StreamDataImporterColumnInfo implements DBSAttributeBase {

    private final String name;
    private String typeName;
    private int maxLength;
    private DBPDataKind dataKind;
    private boolean mappingMetadataPresent;

    public StreamDataImporterColumnInfo(StreamEntityMapping entityMapping, int columnIndex, String name, String typeName, int maxLength, DBPDataKind dataKind) {
        this.name = name;
        this.typeName = typeName;
        this.maxLength = maxLength;
        this.dataKind = dataKind;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public DBPDataKind getDataKind() {
        return dataKind;
    }

    /**
     * An unknown column takes the new type; values of two kinds only fit a string, and a fraction
     * among whole numbers only fits DOUBLE.
     */
    public void updateType(DBPDataKind kind, String typeName) {
        if (dataKind == DBPDataKind.UNKNOWN) {
            this.dataKind = kind;
            this.typeName = typeName;
        } else if (dataKind != kind) {
            this.dataKind = DBPDataKind.STRING;
            this.typeName = "VARCHAR";
        } else if ("INT".equals(this.typeName)) {
            this.typeName = typeName;
        }
    }

    public void updateMaxLength(DBPDataSource dataSource, int length) {
        maxLength = Math.max(maxLength, length);
    }

    public void setMappingMetadataPresent(boolean mappingMetadataPresent) {
        this.mappingMetadataPresent = mappingMetadataPresent;
    }
}
