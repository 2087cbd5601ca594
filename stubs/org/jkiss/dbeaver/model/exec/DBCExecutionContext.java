// Stand-in of the host application's execution context: it only opens sessions.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Context in which sessions of a data source run.
 */
public class DBCExecutionContext {

    public DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task) {
        return new DBCSession();
    }
}
