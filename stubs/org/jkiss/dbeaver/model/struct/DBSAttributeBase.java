// Stand-in of the host application's attribute type.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataKind;

/**
 * A column of an entity.
 */
public interface DBSAttributeBase {

    DBPDataKind getDataKind();
}
