/*
 * Imports an XML document as rows of stream data, in two parses. `readColumnsInfo` infers columns
 * from row attributes and from row child elements, and `runImport` parses the document again to
 * send one row per row element to a transfer consumer. Both parses use one base SAX listener that
 * keeps a stack of open elements. That listener decides whether each element is a row or a column,
 * either by nesting depth or by a configured item element name. Each pass first reloads its
 * settings from the processor properties, and the column order fixed in the first pass sets the
 * order of values in the second.
 */
package com.renritor.data.importer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.local.LocalStatement;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferUtils;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;
import org.jkiss.dbeaver.tools.transfer.stream.importer.StreamImporterAbstract;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.Pair;
import org.jkiss.utils.xml.SAXListener;
import org.jkiss.utils.xml.SAXReader;
import org.jkiss.utils.xml.XMLException;
import org.xml.sax.Attributes;

public class DataImporterXML extends StreamImporterAbstract {

    /**
     * Every inferred column gets this as its maximum length; string columns may then be updated
     * from the data.
     */
    private static final int MAX_COLUMN_LENGTH = 1024;
    /**
     * Depth is the element stack size; in `<rows><row><id>1</id></row></rows>` the stack is [rows,
     * row] at `row`, so rows are children of the root.
     */
    private static final int ROW_ELEMENT = 2;
    /**
     * At `id` in the same example the stack is [rows, row, id], so columns are children of a row.
     */
    private static final int COLUMN_ELEMENT = 3;

    public static final String PROP_STRICT_FORMAT = "strictFormat";
    public static final String PROP_COLUMN_READ_METHOD = "columnReadMethod";
    private static final String PROP_ITEM_ELEMENT = "itemElement";

    /**
     * Chooses where column values come from: row child elements, row attributes, or both;
     * `detectElementType` and both `saxStartElement` overrides check it.
     */
    public enum ColumnReadMethod {
        ELEMENTS(true, false),
        ATTRIBUTES(false, true),
        BOTH(true, true);

        private final boolean elements;
        private final boolean attributes;

        ColumnReadMethod(boolean elements, boolean attributes) {
            this.elements = elements;
            this.attributes = attributes;
        }

        public boolean isElements() {
            return elements;
        }

        public boolean isAttributes() {
            return attributes;
        }

    }

    private boolean strictFormat;
    private ColumnReadMethod columnReadMethod;
    private String itemElement;

    /**
     * Records whether a column came from a row attribute, so `runImport` knows to read that column
     * from attributes rather than from child elements.
     */
    private static class XMLAttributeColumn extends StreamDataImporterColumnInfo {
        private final boolean xmlAttribute;
        public XMLAttributeColumn(StreamEntityMapping entity, int columnIndex, @NotNull String columnName, @NotNull String typeName, int maxLength, DBPDataKind dataKind, boolean isXmlAttribute) {
            super(entity, columnIndex, columnName, typeName, maxLength, dataKind);
            this.xmlAttribute = isXmlAttribute;
        }
        public boolean isXmlAttribute() {
            return xmlAttribute;
        }
    }

    @NotNull
    @Override
    public List<StreamDataImporterColumnInfo> readColumnsInfo(@NotNull final StreamEntityMapping entityMapping, @NotNull InputStream inputStream) throws DBException {
        // Keyed by attribute or element name in first-seen order; each new column takes
        // `columns.size()` as its index, giving 0, 1, 2 in discovery order, and a repeated name
        // reuses the existing entry.
        final Map<String, XMLAttributeColumn> columns = new LinkedHashMap<>();
        initFromParameters();
        try {
            new SAXReader(inputStream).parse(new BaseSaxListener() {
                @Override
                public void saxStartElement(SAXReader reader, String ns, String name, Attributes atts) throws XMLException {
                    super.saxStartElement(reader, ns, name, atts);
                    // Every attribute of every row element becomes a string column when the read
                    // method includes attributes.
                    if (isRowElement && columnReadMethod.isAttributes()) {
                        for (int i = 0; i < atts.getLength(); i++) {
                            final String attrName = atts.getLocalName(i);
                            columns.computeIfAbsent(attrName,c -> new XMLAttributeColumn(entityMapping, columns.size(), attrName, 
                                "String", MAX_COLUMN_LENGTH, DBPDataKind.STRING, true));
                        }
                    }
                }

                @Override
                public void saxEndElement(SAXReader reader, String ns, String name) throws XMLException {
                    // Flags are recomputed here because a child's end cleared them; the current
                    // element is still on the stack, so the depth test sees the same depth as at
                    // its start.
                    detectElementType(name);
                    if (isColumnElement) {
                        String data = buffer.toString();
                        // Each value's guessed kind is passed to `updateType`, so a column that
                        // starts as UNKNOWN is refined across rows; string values also update the
                        // maximum length, and other kinds are ignored.
                        Pair<DBPDataKind, String> dataType = DatabaseTransferUtils.getDataType(data);
                        StreamDataImporterColumnInfo columnInfo = columns.computeIfAbsent(name, c -> {
                            XMLAttributeColumn info = new XMLAttributeColumn(entityMapping, columns.size(), c,
                                "String",
                                MAX_COLUMN_LENGTH,
                                DBPDataKind.UNKNOWN,
                                false);
                            info.setMappingMetadataPresent(true);
                            return info;
                        });
                        switch (dataType.getFirst()) {
                            case BOOLEAN, NUMERIC -> columnInfo.updateType(dataType.getFirst(), dataType.getSecond());
                            case STRING -> {
                                columnInfo.updateMaxLength(entityMapping.getDataSource(), data.length());
                                columnInfo.updateType(dataType.getFirst(), dataType.getSecond());
                            }
                            default -> {
                                // Do nothing
                            }
                        }
                    }
                    // The base method must run last, because it clears the text buffer and pops
                    // the stack that the code above reads.
                    super.saxEndElement(reader, ns, name);
                }
            });
        } catch (IOException | XMLException e) {
            throw new DBException("Error parsing XML file", e);
        }
        return new ArrayList<>(columns.values());
    }

    /**
     * Called at the start of both passes, so each parse sees the current properties.
     */
    private void initFromParameters() {
        Map<String, Object> properties = getSite().getProcessorProperties();
        this.strictFormat = CommonUtils.toBoolean(properties.get(PROP_STRICT_FORMAT));
        this.itemElement = CommonUtils.toString(properties.get(PROP_ITEM_ELEMENT), null);
        // An empty item element name becomes null, which switches row and column detection to
        // depth.
        if (CommonUtils.isEmpty(itemElement)) {
            itemElement = null;
        }
        // The property is upper-cased before matching, and a value that names no constant falls
        // back to ELEMENTS.
        columnReadMethod = CommonUtils.valueOf(ColumnReadMethod.class, CommonUtils.toString(properties.get(PROP_COLUMN_READ_METHOD)).toUpperCase(), ColumnReadMethod.ELEMENTS);
    }

    @Override
    public void runImport(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource streamDataSource, @NotNull InputStream inputStream, @NotNull IDataTransferConsumer consumer) throws DBException {
        initFromParameters();
        // The producer session is opened on the stream data source's default context; the
        // statement text only names the source entity for the result set.
        DBCExecutionContext context = streamDataSource.getDefaultInstance().getDefaultContext(monitor, false);
        StreamEntityMapping entityMapping = getSite().getSourceObject();
        try (DBCSession producerSession = context.openSession(monitor, DBCExecutionPurpose.UTIL, "Transfer stream data")) {
            LocalStatement localStatement = new LocalStatement(producerSession , "SELECT * FROM " + getSite().getSourceObject().getEntityName());
            StreamTransferResultSet resultSet = new StreamTransferResultSet(producerSession, localStatement, entityMapping);
            consumer.fetchStart(producerSession, resultSet, -1, -1);
            try {
                new SAXReader(inputStream).parse(new BaseSaxListener() {

                    // Pre-filled with every mapped stream column set to null and kept in mapping
                    // order, so `toArray` yields values in column order and absent values stay
                    // null.
                    private final Map<String, String> values = new LinkedHashMap<>();
                    private final List<XMLAttributeColumn> attrColumns = new ArrayList<>();
                    {
                        for (StreamDataImporterColumnInfo column : entityMapping.getStreamColumns()) {
                            values.put(column.getName(), null);
                            // Only columns inferred from attributes are collected here, because
                            // they are read when a row starts rather than when an element ends.
                            if (column instanceof XMLAttributeColumn xmlAttr && xmlAttr.isXmlAttribute()) {
                                attrColumns.add(xmlAttr);
                            }
                        }
                    }
                    @Override
                    public void saxStartElement(SAXReader reader, String ns, String name, Attributes atts) throws XMLException {
                        // Read attributes
                        super.saxStartElement(reader, ns, name, atts);
                        // Each attribute column is looked up by name with an empty namespace and
                        // trimmed; a missing attribute leaves that column null for the row.
                        if (isRowElement && columnReadMethod.isAttributes()) {
                            if (!attrColumns.isEmpty()) {
                                for (XMLAttributeColumn attrColumn : attrColumns) {
                                    final String value = atts.getValue("", attrColumn.getName());
                                    if (value != null) {
                                        values.put(attrColumn.getName(), value.trim());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void saxEndElement(SAXReader reader, String ns, String name) throws XMLException {
                        detectElementType(name);
                        // Column text comes from the buffer filled by `saxText` and is stored
                        // under the element name.
                        if (isColumnElement) {
                            // Column element value
                            values.put(name, buffer.toString().trim());
                        } else if (isRowElement) {
                            // The row is copied into the result set before the values are reset,
                            // so the next row does not inherit values from this one.
                            resultSet.setStreamRow(values.values().toArray());
                            values.replaceAll((k, v) -> null);
                            try {
                                consumer.fetchRow(producerSession, resultSet);
                            }catch (DBCException e) {
                                throw new XMLException("Error fetching row", e);
                            }
                        }
                        super.saxEndElement(reader, ns, name);
                    }
                });
            } catch (IOException | XMLException e) {
                throw new DBException("Error importing date from XML file", e);
            } finally {
                // `fetchEnd` runs even if parsing failed, and the consumer is closed even if
                // `fetchEnd` throws.
                try {
                    consumer.fetchEnd(producerSession, resultSet);
                } finally {
                    consumer.close();
                }
            }
        }
    }

    /**
     * Holds the parse state shared by both passes: the open-element stack, the current element's
     * text, and whether that element is a row or a column.
     */
    private class BaseSaxListener implements SAXListener {
        protected final StringBuilder buffer = new StringBuilder();
        protected String lastRowElemName;
        protected final List<String> elementStack = new ArrayList<>();
        protected boolean isRowElement;
        protected boolean isColumnElement;

        private String getParentElement() {
            // While an element is on the stack it is the last entry, so its parent is the
            // second-to-last entry; the result is null at the root.
            return elementStack.size() < 2 ? null : elementStack.get(elementStack.size() - 2);
        }

        protected void detectElementType(String name) {
            // With item element "item", in `<data><list><item><a>1</a></item></list></data>` the
            // element `item` is a row at any depth and `a` is a column because its parent is
            // `item`. Without an item element, depth 2 marks rows and depth 3 marks columns. A row
            // is never a column, and columns are found only when element reading is enabled.
            isRowElement = (elementStack.size() == ROW_ELEMENT && itemElement == null) || (itemElement != null && Objects.equals(itemElement, name));
            isColumnElement = !isRowElement && columnReadMethod.isElements() && ((elementStack.size() == COLUMN_ELEMENT && itemElement == null) || (itemElement != null && Objects.equals(itemElement, getParentElement())));
        }

        @Override
        public void saxStartElement(SAXReader reader, String ns, String name, Attributes atts) throws XMLException {
            elementStack.add(name);
            detectElementType(name);
            if (isRowElement) {
                // The first row element's name is remembered. In strict mode any later row element
                // with a different name aborts the parse; otherwise different names are accepted.
                if (lastRowElemName != null) {
                    if (strictFormat && !lastRowElemName.equals(name)) {
                        throw new XMLException("Inconsistent XML format. Row elements must have the same element name.\n'" + name + "' encountered while '" + lastRowElemName + "' was expected");
                    }
                } else {
                    lastRowElemName = name;
                }
            }
        }

        @Override
        public void saxEndElement(SAXReader reader, String ns, String name) throws XMLException {
            // Called by both subclasses after their own handling: it pops the stack, discards the
            // collected text and clears both flags.
            elementStack.remove(elementStack.size() - 1);
            buffer.setLength(0);
            isColumnElement = false;
            isRowElement = false;
        }

        @Override
        public void saxText(SAXReader reader, String data) {
            // SAX may deliver an element's text in several pieces, so text is appended, and it is
            // kept only while inside a column element.
            if (isColumnElement) {
                this.buffer.append(data);
            }
        }
    }
}
