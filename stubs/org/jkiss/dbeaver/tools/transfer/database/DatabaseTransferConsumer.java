// Stand-in of the host application's table writer: it keeps the rows instead of writing a table.
package org.jkiss.dbeaver.tools.transfer.database;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;

/**
 * Writes the rows it is handed into a table of the given target attributes.
 */
public class DatabaseTransferConsumer implements IDataTransferConsumer {

    private final List<DBSAttributeBase> targetAttributes;
    private final List<Object[]> rows = new ArrayList<>();

    public DatabaseTransferConsumer(List<? extends DBSAttributeBase> targetAttributes) {
        this.targetAttributes = new ArrayList<>(targetAttributes);
    }

    public List<DBSAttributeBase> getTargetAttributes() {
        return targetAttributes;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public void fetchStart(DBCSession session, StreamTransferResultSet resultSet, long offset, long maxRows) {
    }

    @Override
    public void fetchRow(DBCSession session, StreamTransferResultSet resultSet) {
        rows.add(resultSet.getStreamRow());
    }

    @Override
    public void fetchEnd(DBCSession session, StreamTransferResultSet resultSet) {
    }

    @Override
    public void close() {
    }
}
