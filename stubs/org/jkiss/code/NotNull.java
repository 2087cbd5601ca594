// Stand-in of the host application's annotation: marks what may not be null, nothing more.
package org.jkiss.code;

/**
 * Marks a parameter or result that may not be null.
 */
public @interface NotNull {
}
