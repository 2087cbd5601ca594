// Stand-in of the host application's common helpers: only those the importers call.
package org.jkiss.utils;

import java.util.Collection;

/**
 * Conversions of property values and emptiness checks.
 */
public class CommonUtils {

    public static boolean toBoolean(Object value) {
        return Boolean.parseBoolean(toString(value).trim());
    }

    public static boolean getBoolean(Object value, boolean defaultValue) {
        return isEmptyTrimmed(toString(value)) ? defaultValue : toBoolean(value);
    }

    /**
     * A Number whose text is not a whole number, such as the Double 3.0, gives the default in this
     * stub, unlike the host's CommonUtils, which takes the number's intValue.
     */
    public static int toInt(Object value, int defaultValue) {
        try {
            return Integer.parseInt(toString(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The constant of exactly that name, else the default.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        for (T constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return defaultValue;
    }
}
