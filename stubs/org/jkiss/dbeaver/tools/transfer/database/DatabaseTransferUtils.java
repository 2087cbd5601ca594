// Stand-in of the host application's type guessing for text values.
package org.jkiss.dbeaver.tools.transfer.database;

import java.math.BigDecimal;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.Pair;

/**
 * Helpers of the database side of a transfer.
 */
public class DatabaseTransferUtils {

    /**
     * Guesses the kind and type name of a text value; a blank value tells nothing.
     */
    public static Pair<DBPDataKind, String> getDataType(String value) {
        if (CommonUtils.isEmptyTrimmed(value)) {
            return new Pair<>(DBPDataKind.UNKNOWN, null);
        }
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
            return new Pair<>(DBPDataKind.BOOLEAN, "BOOLEAN");
        }
        try {
            new BigDecimal(trimmed);
            return new Pair<>(DBPDataKind.NUMERIC, "NUMERIC");
        } catch (NumberFormatException e) {
            return new Pair<>(DBPDataKind.STRING, "VARCHAR");
        }
    }
}
