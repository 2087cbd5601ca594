// Stand-in of the host application's result set of a stream: it holds the current row.
package org.jkiss.dbeaver.tools.transfer.stream;

import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.local.LocalStatement;

/**
 * The row an importer has read, for the consumer to fetch.
 */
public class StreamTransferResultSet {

    private Object[] streamRow;

    public StreamTransferResultSet(DBCSession session, LocalStatement statement, StreamEntityMapping entityMapping) {
    }

    public Object[] getStreamRow() {
        return streamRow;
    }

    public void setStreamRow(Object[] streamRow) {
        this.streamRow = streamRow;
    }
}
