// Stand-in of the host application's type of an importer whose stream holds several entities.
package org.jkiss.dbeaver.tools.transfer.stream;

import java.io.InputStream;
import java.util.List;

import org.jkiss.dbeaver.DBException;

/**
 * An importer that lists the entities of one stream, such as the sheets of a workbook.
 */
public interface IMultiStreamDataImporter {

    List<StreamEntityMapping> readEntitiesInfo(StreamEntityMapping entityMapping, InputStream inputStream) throws DBException;
}
