// Stand-in of the host application's data kinds.
package org.jkiss.dbeaver.model;

/**
 * The broad kind of a column's values.
 */
public enum DBPDataKind {
    BOOLEAN,
    NUMERIC,
    STRING,
    DATETIME,
    UNKNOWN
}
