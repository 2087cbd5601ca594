// Stand-in of the host application's local statement: it only keeps its session and query.
package org.jkiss.dbeaver.model.impl.local;

import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * A statement that is not sent anywhere; it names what a result set was read from.
 */
public class LocalStatement {

    private final DBCSession session;
    private final String query;

    public LocalStatement(DBCSession session, String query) {
        this.session = session;
        this.query = query;
    }
}
