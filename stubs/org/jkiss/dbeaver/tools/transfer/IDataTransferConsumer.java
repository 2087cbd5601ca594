// Stand-in of the host application's consumer type: what an importer hands its rows to.
package org.jkiss.dbeaver.tools.transfer;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;

/**
 * Receives the rows of a transfer, one at a time, between fetchStart and fetchEnd.
 */
public interface IDataTransferConsumer {

    void fetchStart(DBCSession session, StreamTransferResultSet resultSet, long offset, long maxRows) throws DBCException;

    void fetchRow(DBCSession session, StreamTransferResultSet resultSet) throws DBCException;

    void fetchEnd(DBCSession session, StreamTransferResultSet resultSet) throws DBCException;

    void close();
}
