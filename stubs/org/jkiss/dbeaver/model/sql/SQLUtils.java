// Stand-in of the host application's SQL helpers.
package org.jkiss.dbeaver.model.sql;

/**
 * SQL helpers.
 */
public class SQLUtils {

    public static boolean isLatinLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
