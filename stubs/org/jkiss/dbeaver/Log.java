// Stand-in of the host application's log: writes to java.util.logging.
package org.jkiss.dbeaver;

import java.util.logging.Logger;

/**
 * A plug-in's log.
 */
public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(Logger.getLogger(forClass.getName()));
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }
}
