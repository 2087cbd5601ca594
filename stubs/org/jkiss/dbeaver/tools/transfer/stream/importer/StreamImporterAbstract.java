// Stand-in of the host application's base of stream importers.
package org.jkiss.dbeaver.tools.transfer.stream.importer;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;

/**
 * An importer of one stream format; the host hands it its site before it reads.
 */
public abstract class StreamImporterAbstract {

    private IStreamDataImporterSite site;

    public void init(IStreamDataImporterSite site) {
        this.site = site;
    }

    public IStreamDataImporterSite getSite() {
        return site;
    }

    /**
     * The host's value transforms (timestamp format and zone) are not part of this stand-in, so
     * values reach the consumer as read.
     */
    protected void applyTransformHints(StreamTransferResultSet resultSet, IDataTransferConsumer consumer, Map<String, Object> properties, String formatProperty, String zoneProperty) {
    }

    public abstract List<StreamDataImporterColumnInfo> readColumnsInfo(StreamEntityMapping entityMapping, InputStream inputStream) throws DBException;

    public abstract void runImport(DBRProgressMonitor monitor, DBPDataSource streamDataSource, InputStream inputStream, IDataTransferConsumer consumer) throws DBException;
}
