// Stand-in of the host application's checked exception.
package org.jkiss.dbeaver;

/**
 * Error of the host or of a plug-in it loads.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
