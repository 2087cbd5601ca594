/*
 * Reads XLSX spreadsheets in streaming mode to describe them and then import them.
 * readEntitiesInfo lists each sheet as a child entity mapping. readColumnsInfo picks a sheet, or
 * several, turns the first row into columns and infers types from the rows after it. runImport
 * picks sheets the same way and pushes every data row through a StreamTransferResultSet into the
 * transfer consumer, bracketed by fetchStart and fetchEnd. Each entry point opens its own workbook
 * from the stream it is given, and all of them share only the columnNumber counter used for
 * generated column names.
 */
package com.renritor.data.importer;

import com.github.pjfanning.xlsx.StreamingReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.local.LocalStatement;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IMultiStreamDataImporter;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;
import org.jkiss.dbeaver.tools.transfer.stream.importer.StreamImporterAbstract;
import org.jkiss.utils.CommonUtils;

/**
 * XLSX Importer. Uses Apache POI for data fetch.
 */
@SuppressWarnings("rawtypes")
public class DataImporterXLSX extends StreamImporterAbstract implements IMultiStreamDataImporter {
    
	/**
	 * Shared by all instances; used for the missing-sheet error and the VARCHAR fallback message.
	 */
	private static final Log log = Log.getLog(DataImporterXLSX.class);

    /**
     * Processor property keys; the header value is matched against the HeaderPosition constant
     * names.
     */
    private static final String PROP_HEADER = "header";
    private static final String PROP_SKIP_EMPTY_ROWS = "skipEmptyRows";
    private static final String PROP_MANY_SHEETS = "manySheets";
    private static final String PROP_SPECIFIC_SHEET_NAME = "specificSheetName";

    /**
     * The constants are lowercase so that getHeaderPosition can match them directly against the
     * "header" property value "none" or "top".
     */
    enum HeaderPosition {
        none,
        top,
    }

    /**
     * Suffix for generated column names. Only this code increments it and nothing resets it, so
     * numbering continues across sheets and calls on the same instance: two headerless sheets of
     * three columns each give Column1 to Column3, then Column4 to Column6.
     */
    private int columnNumber;

    @Override
    @SuppressWarnings("resource")
    @NotNull
    public List<StreamDataImporterColumnInfo> readColumnsInfo(StreamEntityMapping entityMapping, @NotNull InputStream inputStream) throws DBException {
        List<StreamDataImporterColumnInfo> columnsInfo = new ArrayList<>();

        Map<String, Object> processorProperties = getSite().getProcessorProperties();
        HeaderPosition headerPosition = getHeaderPosition(processorProperties);
        String specificSheetName = CommonUtils.toString(processorProperties.get(PROP_SPECIFIC_SHEET_NAME));
        // Many-sheet mode applies only when no sheet name is given, so a named sheet always limits
        // reading to that single sheet.
        boolean useManySheets = CommonUtils.isEmpty(specificSheetName) && CommonUtils.getBoolean(processorProperties.get(PROP_MANY_SHEETS), false);
        // The sample count is clamped to at least 0, default 100, and 0 means no type sampling.
        // The minimal length is clamped to at least 1, default 1.
        int columnSamplesCount = Math.max(CommonUtils.toInt(processorProperties.get("columnTypeSamplesCount"), 100), 0);
        int columnMinimalLength = Math.max(CommonUtils.toInt(processorProperties.get("columnTypeMinimalLength"), 1), 1);

        try (Workbook workbook = openWorkbook(inputStream)) {
            Sheet specificSheet = null;
            // A child mapping comes from readEntitiesInfo, and its entity name is the sheet name,
            // so that sheet is chosen directly.
            if (entityMapping.isChild()) {
                specificSheet = workbook.getSheet(entityMapping.getEntityName());
            } else if (CommonUtils.isNotEmpty(specificSheetName)) {
                try {
                    specificSheet = workbook.getSheet(specificSheetName);
                } catch (Exception e) {
                    log.error("Sheet '" + specificSheetName + "' does not exist. The first sheet will be used.");
                }
            }

            if (specificSheet == null) {
                // Without a chosen sheet, only the first sheet is read unless many-sheet mode is
                // on. In that case every sheet appends its columns to the same list.
                for (Sheet sheet : workbook) {
                    readColumnInfoFromSheet(entityMapping, columnsInfo, headerPosition, columnSamplesCount, columnMinimalLength, sheet.rowIterator());
                    if (!useManySheets) {
                        break;
                    }
                }
            } else {
                readColumnInfoFromSheet(entityMapping, columnsInfo, headerPosition, columnSamplesCount, columnMinimalLength, specificSheet.rowIterator());
            }
        } catch (Throwable e) {
            throw new DBException("Error reading XLSX", e);
        }

        // Columns that no sample could classify, for example when the sample count is 0 or the
        // sheet has only one row, end up as VARCHAR strings.
        for (StreamDataImporterColumnInfo columnInfo : columnsInfo) {
            if (columnInfo.getDataKind() == DBPDataKind.UNKNOWN) {
                log.debug("Cannot guess data type for column '" + columnInfo.getName() + "', defaulting to VARCHAR");
                columnInfo.updateType(DBPDataKind.STRING, "VARCHAR");
            }
        }

        return columnsInfo;
    }

    @Override
    @NotNull
    public List<StreamEntityMapping> readEntitiesInfo(@NotNull StreamEntityMapping entityMapping, @NotNull InputStream inputStream) throws DBException {
        List<StreamEntityMapping> entities = new ArrayList<>();
        // Opens the workbook and lists its sheets in order, one mapping per sheet named by the
        // sheet name, passing true as the third argument.
        try (Workbook workbook = openWorkbook(inputStream)) {
            for (Sheet sheet : workbook) {
                entities.add(new StreamEntityMapping(entityMapping.getInputFile(), sheet.getSheetName(), true));
            }
        } catch (IOException e) {
            throw new DBException("Error reading XLSX", e);
        }
        return entities;
    }

    private void readColumnInfoFromSheet(
        @NotNull StreamEntityMapping entityMapping,
        @NotNull List<StreamDataImporterColumnInfo> columnsInfo,
        @NotNull HeaderPosition headerPosition,
        int columnSamplesCount,
        int columnMinimalLength,
        @NotNull Iterator<Row> it
    ) throws DBException {
        // A sheet with no rows at all is an error rather than an empty column list.
        if (!it.hasNext()) {
            throw new DBException("Empty XLSX file");
        }
        // This sheet's columns follow those of the sheets read before it.
        int firstColumn = columnsInfo.size();
        {
            // The first row is always consumed here. Its last cell number fixes this sheet's
            // column count even when headerPosition is none. In that case it only supplies the
            // width, gets generated names and is not used as a type sample. An empty first row,
            // where getLastCellNum is -1, yields no columns.
            Row header = it.next();
            for (int col = 0; col < header.getLastCellNum(); col++) {
                String name = null;

                Cell cell = header.getCell(col);
                // A null or blank header cell falls back to a generated name. For example, headers
                // "id", "", "name" become id, ColumnN, name, where N comes from the shared
                // counter.
                if (headerPosition == HeaderPosition.top && cell != null) {
                    name = cell.getStringCellValue();
                }
                if (CommonUtils.isEmptyTrimmed(name)) {
                    name = "Column" + (++columnNumber);
                }
                // Every column starts as UNKNOWN with the minimal length and is refined only by
                // the samples below.
                StreamDataImporterColumnInfo info = new StreamDataImporterColumnInfo(entityMapping, col, name, "String", columnMinimalLength, DBPDataKind.UNKNOWN);
                info.setMappingMetadataPresent(headerPosition != HeaderPosition.none);
                columnsInfo.add(info);
            }
        }

        // Determine data types
        for (int sample = 0; sample < columnSamplesCount && it.hasNext(); sample++) {
            // Cell index col is relative to this row, while the column info lives at firstColumn +
            // col in the shared list. A row longer than the first row has its extra cells ignored.
            Row row = it.next();
            for (int col = 0, len = columnsInfo.size() - firstColumn; col < len; col++) {
                StreamDataImporterColumnInfo info = columnsInfo.get(firstColumn + col);
                Cell cell = row.getCell(col);
                if (cell == null) {
                    // A missing cell pushes the column toward a string type, so one gap can keep a
                    // numeric column from staying numeric.
                    info.updateType(DBPDataKind.STRING, "varchar");
                } else {
                    switch (cell.getCellType()) {
                        case NUMERIC:
                            if (DateUtil.isCellDateFormatted(cell)) {
                                info.updateType(DBPDataKind.DATETIME, "DATE");
                            } else {
                                // Whole values become INT and fractional ones DOUBLE: 3.0 % 1 is 0
                                // and gives INT, 2.5 % 1 is 0.5 and gives DOUBLE.
                                info.updateType(DBPDataKind.NUMERIC, cell.getNumericCellValue() % 1 == 0 ? "INT" : "DOUBLE");
                            }
                            break;
                        case BOOLEAN:
                            info.updateType(DBPDataKind.BOOLEAN, "BOOLEAN");
                            break;
                        // Text, formula, blank and error cells all land here and are read as
                        // strings.
                        default:
                            String value = cell.getStringCellValue();
                            String stringType = "varchar";
                            if (value != null) {
                                // A non-empty value whose first character fails
                                // SQLUtils.isLatinLetter asks for nvarchar instead of varchar. Its
                                // length is also fed to updateMaxLength for the target data
                                // source.
                                if (!value.isEmpty() && !SQLUtils.isLatinLetter(value.charAt(0))) {
                                    stringType = "nvarchar";
                                }
                                info.updateType(DBPDataKind.STRING, stringType);
                                info.updateMaxLength(entityMapping.getDataSource(), value.length());
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void runImport(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource streamDataSource,
        @NotNull InputStream inputStream,
        @NotNull IDataTransferConsumer consumer
    ) throws DBException {
        IStreamDataImporterSite site = getSite();
        StreamEntityMapping entityMapping = site.getSourceObject();
        Map<String, Object> properties = site.getProcessorProperties();
        // Empty rows are skipped unless the property is explicitly false.
        boolean skipEmptyRow = CommonUtils.getBoolean(properties.get(PROP_SKIP_EMPTY_ROWS), true);
        String specificSheetName = CommonUtils.toString(properties.get(PROP_SPECIFIC_SHEET_NAME));
        boolean useManySheets = CommonUtils.isEmpty(specificSheetName) && CommonUtils.getBoolean(properties.get(PROP_MANY_SHEETS), false);

        // Rows are produced through a session on the stream data source. The LocalStatement and
        // result set are not run as SQL; they carry each row array to the consumer.
        DBCExecutionContext context = streamDataSource.getDefaultInstance().getDefaultContext(monitor, false);
        try (DBCSession producerSession = context.openSession(monitor, DBCExecutionPurpose.UTIL, "Transfer stream data")) {
            LocalStatement localStatement = new LocalStatement(
                producerSession,
                "SELECT * FROM Stream");
            StreamTransferResultSet resultSet = new StreamTransferResultSet(producerSession, localStatement, entityMapping);
            // fetchStart runs before the workbook is opened. The finally below still calls
            // fetchEnd and then close even if opening or reading fails, and close runs even when
            // fetchEnd throws.
            consumer.fetchStart(producerSession, resultSet, -1, -1);
            applyTransformHints(
                resultSet,
                consumer,
                properties,
                "timestampFormat",
                "timestampZone");
            // Sheet selection repeats the logic in readColumnsInfo, so import reads the same
            // sheets whose columns were described.
            try (Workbook workbook = openWorkbook(inputStream)) {
                HeaderPosition headerPosition = getHeaderPosition(properties);
                final int maxRows = site.getSettings().getMaxRows();
                // The number of stream columns fixes the minimum width of every row array sent to
                // the consumer.
                final int targetAttrSize = entityMapping.getStreamColumns().size();

                Sheet specificSheet = null;
                if (entityMapping.isChild()) {
                    specificSheet = workbook.getSheet(entityMapping.getEntityName());
                } else if (CommonUtils.isNotEmpty(specificSheetName)) {
                    try {
                        specificSheet = workbook.getSheet(specificSheetName);
                    } catch (Exception e) {
                        log.error("Sheet '" + specificSheetName + "' does not exist. The first sheet will be used.");
                    }
                }

                if (specificSheet == null) {
                    for (Sheet sheet : workbook) {
                        runImportFromSheet(monitor, consumer, skipEmptyRow, producerSession, resultSet, headerPosition, maxRows, targetAttrSize, sheet);
                        if (!useManySheets) {
                            break;
                        }
                    }
                } else {
                    runImportFromSheet(monitor, consumer, skipEmptyRow, producerSession, resultSet, headerPosition, maxRows, targetAttrSize, specificSheet);
                }
            } catch (IOException e) {
                throw new DBException("IO error reading XLSX", e);
            } finally {
                try {
                    consumer.fetchEnd(producerSession, resultSet);
                } finally {
                    consumer.close();
                }
            }
        }
    }

    private void runImportFromSheet(
        @NotNull DBRProgressMonitor monitor,
        @NotNull IDataTransferConsumer consumer,
        boolean skipEmptyRow,
        DBCSession producerSession,
        @NotNull StreamTransferResultSet resultSet,
        @NotNull HeaderPosition headerPosition,
        int maxRows,
        int targetAttrSize,
        @NotNull Sheet sheet
    ) throws DBCException {
        // The header flag and rowNum are local, so with many sheets each sheet skips its own first
        // row, and maxRows applies to each sheet separately.
        boolean headerRead = false;
        monitor.subTask("Import from XLSX file");

        // Counts every row read after the header, including skipped empty rows. With maxRows = 10
        // and a top header, sheet rows 2 to 11 are imported. Without a header, rows 1 to 10 are
        // imported.
        int rowNum = 0;
        Iterator<Row> iterator = sheet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            // Cancellation is checked once per row before any processing, so the loop stops at the
            // next row read.
            if (monitor.isCanceled()) {
                break;
            }
            if (headerPosition == HeaderPosition.top && !headerRead) {
                // Nothing to do - just skip this row
                headerRead = true;
                continue;
            }
            rowNum++;
            if (maxRows > 0 && rowNum > maxRows) {
                // Done
                break;
            }
            int lastCellNum = row.getLastCellNum();
            // A negative last cell number marks a row with no cells. When such rows are kept, it
            // becomes a row of targetAttrSize nulls.
            if (lastCellNum < 0) {
                if (skipEmptyRow) {
                    continue;
                }
                lastCellNum = targetAttrSize;
            }
            // Values are stored at their sheet column index, so cells before the first present
            // cell and missing cells in between stay null.
            Object[] cellsToResultSet = new Object[lastCellNum];
            boolean allBlank = true;
            for (int cellNum = row.getFirstCellNum(); cellNum < lastCellNum; cellNum++) {
                Cell currentCell = row.getCell(cellNum);
                if (currentCell != null) {
                    // Missing cells do not clear the flag, so a row whose present cells are all
                    // BLANK counts as empty.
                    if (allBlank && currentCell.getCellType() != CellType.BLANK) {
                        allBlank = false;
                    }
                    switch (currentCell.getCellType()) {
                        case NUMERIC:
                            boolean readCellAsString = false;
                            // When the target column of a database consumer is a string kind,
                            // numeric cells are read as text instead of as a double. This applies
                            // only while cellNum is within the target attribute list.
                            if (consumer instanceof DatabaseTransferConsumer) {
                                final List<DBSAttributeBase> targetAttributes = ((DatabaseTransferConsumer) consumer).getTargetAttributes();
                                if (!CommonUtils.isEmpty(targetAttributes)) {
                                    if(cellNum >= 0 && cellNum < targetAttributes.size()){
                                        readCellAsString = targetAttributes.get(cellNum).getDataKind() == DBPDataKind.STRING;
                                    }
                                }
                            }
                            // Date formatting is checked first, so a date-formatted cell yields a
                            // Date even when the target column is a string.
                            if (DateUtil.isCellDateFormatted(currentCell)) {
                                cellsToResultSet[cellNum] = currentCell.getDateCellValue();
                            } else {
                                if(!readCellAsString){
                                    cellsToResultSet[cellNum] = currentCell.getNumericCellValue();
                                } else {
                                    cellsToResultSet[cellNum] = currentCell.getStringCellValue();
                                }

                            }
                            break;
                        case BLANK:
                            cellsToResultSet[cellNum] = null;
                            break;
                        case BOOLEAN:
                            cellsToResultSet[cellNum] = currentCell.getBooleanCellValue();
                            break;
                        default:
                            cellsToResultSet[cellNum] = currentCell.getStringCellValue();
                            break;
                    }
                }
            }
            if (skipEmptyRow && allBlank) {
                continue;
            }

            // Short rows are padded with nulls up to targetAttrSize, so the consumer never gets
            // fewer values than stream columns. Rows longer than that are passed unchanged.
            if (cellsToResultSet.length < targetAttrSize) {
                Object[] newCellsToResultSet = new Object[targetAttrSize];
                System.arraycopy(cellsToResultSet, 0, newCellsToResultSet, 0, cellsToResultSet.length);
                for (int i = cellsToResultSet.length; i < targetAttrSize; i++) {
                    newCellsToResultSet[i] = null;
                }
                cellsToResultSet = newCellsToResultSet;
            }
            resultSet.setStreamRow(cellsToResultSet);
            // The same result set object is reused; setStreamRow replaces its current row before
            // each fetchRow.
            consumer.fetchRow(producerSession, resultSet);
            monitor.worked(1);
            // Uses rowNum, so skipped rows count toward the 1000-row progress step.
            if (rowNum % 1000 == 0) {
                monitor.subTask(rowNum + " rows processed");
            }
        }
    }

    @NotNull
    private HeaderPosition getHeaderPosition(Map<String, Object> processorProperties) {
        // A missing property, or one that doesn't match a constant, falls back to none, meaning no
        // header row.
        return CommonUtils.valueOf(HeaderPosition.class, CommonUtils.toString(processorProperties.get(PROP_HEADER)), HeaderPosition.none);
    }

    @NotNull
    private static Workbook openWorkbook(@NotNull InputStream inputStream) {
        // Each call opens a new streaming workbook that reads rows forward from the given stream,
        // caching 200 rows and using a 10000-byte buffer, so every entry point needs its own fresh
        // stream.
        return StreamingReader.builder()
            .rowCacheSize(200)
            .bufferSize(10000)
            .open(inputStream);
    }
}
