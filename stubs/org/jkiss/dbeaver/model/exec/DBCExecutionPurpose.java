// Stand-in of the host application's execution purposes.
package org.jkiss.dbeaver.model.exec;

/**
 * Why a session is opened.
 */
public enum DBCExecutionPurpose {
    UTIL
}
