// Stand-in of the host application's execution exception.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

/**
 * Error while rows are executed or fetched.
 */
public class DBCException extends DBException {

    public DBCException(String message) {
        super(message);
    }
}
