// Stand-in of the host application's XML exception.
package org.jkiss.utils.xml;

/**
 * Error while XML is read.
 */
public class XMLException extends Exception {

    public XMLException(String message) {
        super(message);
    }

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
