// Stand-in of the host application's session: holds nothing, so closing it frees nothing.
package org.jkiss.dbeaver.model.exec;

/**
 * A session in which rows are produced.
 */
public class DBCSession implements AutoCloseable {

    @Override
    public void close() {
    }
}
