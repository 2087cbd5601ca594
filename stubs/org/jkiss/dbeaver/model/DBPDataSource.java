// Stand-in of the host application's data source: it only opens execution contexts.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The data source a stream is read from.
 */
public class DBPDataSource {

    // A stream has a single instance, the data source itself.
    public DBPDataSource getDefaultInstance() {
        return this;
    }

    public DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return new DBCExecutionContext();
    }
}
