/*
 * Renders a plain table, given as a JSON array of row arrays, into sheet rows whose indices match
 * the JSON indices. A cell that is a JSON object, passes the isNaN test with -1 and has a string
 * "lbl" is treated as a header. Its "ld" depth is stored per cell, and the smallest depth is
 * stored per column. Other objects go through setCell, and all other values go through
 * setCellValue. A second pass, run after every row is written, indents each header by its depth
 * minus its column's minimum, sharing one style per relative depth. Columns up to the widest row
 * are then autosized.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.gvi.GviConstants;
import rallemex.common.gvi.json.JsonArray;
import rallemex.common.gvi.json.JsonLong;
import rallemex.common.gvi.json.JsonObject;
import rallemex.common.gvi.json.JsonParser;
import rallemex.common.gvi.json.JsonParserException;
import rallemex.common.gvi.json.JsonString;
import rallemex.common.gvi.json.JsonValue;
import rallemex.dorvefen.common.IOlapCancellingContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.Nullable;

public class GviFormatTableDataHelper extends GviFormatDataHelper {

    public GviFormatTableDataHelper(IOlapCancellingContext context, DataSourceParameters dsParams, GviConstants.DataFormat outputFormat, @Nullable String dataName, String data) {
        super(context, dsParams, outputFormat, dataName, data);
    }

    /**
     * Returns -1 for a cell with no recorded header depth; the styling pass styles only cells
     * above -1.
     */
    private static int getLevelDepthForCell(Map<CellKey, Integer> cellLevels, int r, int c) {
        Integer level = cellLevels.get(new CellKey(r, c));
        return (level == null) ? -1 : level;
    }

    /**
     * Styles are cached by relative depth only; the depth is cast to short for the indentation.
     */
    private static XSSFCellStyle getOrCreateCellStyleForHeader(XSSFWorkbook wb, Map<Long, XSSFCellStyle> cellStyles, long levelDepth) {
        XSSFCellStyle cellStyle = cellStyles.get(levelDepth);
        if (cellStyle != null) return cellStyle;

        cellStyle = wb.createCellStyle();
        cellStyle.setIndention((short) levelDepth);
        cellStyles.put(levelDepth, cellStyle);
        return cellStyle;
    }

    @Nullable
    private static String getLabel(JsonObject jsonCellElement) {
        JsonValue value = jsonCellElement.getValue("lbl");
        if (value instanceof JsonString) return ((JsonString) value).getValue();
        return null;
    }

    /**
     * "ld" must be a JSON integer and is narrowed to int; any other type throws.
     */
    private static int getLevelDepth(JsonObject jsonCellElement) {
        JsonValue value = jsonCellElement.getValue("ld");

        if (value instanceof JsonLong) return (int) ((JsonLong) value).getValue();

        throw new CdRuntimeException("internal error : unexpected cell label data format [" + jsonCellElement.getFriendlyTypeName() +
                "] - JSON integer expected");
    }

    @Override
    protected XSSFWorkbook doConvertToWorkbook() {
        // The top level must be an array; null or any other type throws, naming the type found.
        JsonValue json = (new JsonParser()).parse(data);

        if (json instanceof JsonArray) return doConvertToWorkbook((JsonArray) json);

        throw new JsonParserException(
                "data type mismatch [" + (json != null ? json.getFriendlyTypeName() : "null") +
                        "] - JSON array expected.");
    }

    private XSSFWorkbook doConvertToWorkbook(JsonArray jsonArray) {
        Map<Integer, Integer> minLevelsPerCol = new HashMap<>();
        Map<CellKey, Integer> cellLevels = new HashMap<>();
        Map<Long, XSSFCellStyle> headerStyles = new HashMap<>();

        // Starts at MIN_VALUE so any row size replaces it; with no rows the autosize loop does not
        // run.
        int maxColCount = Integer.MIN_VALUE;

        for (int row = 0; row < jsonArray.getSize(); row++) {

            // Checks for cancellation on rows 0, 100, 200 and so on.
            if ((row % 100) == 0) context.assertNotCancelling("GVI-export-table [row:" + row + "]");

            JsonValue jsonElement = jsonArray.getElement(row);
            // Every row must itself be an array; anything else stops the conversion.
            if (!(jsonElement instanceof JsonArray)) {
                throw new CdRuntimeException(
                        "internal error: unexpected row data format [" + (jsonElement != null ? jsonElement.getFriendlyTypeName() : "null") +
                                "] - JSON array expected.");
            }
            JsonArray jsonRowArray = (JsonArray) jsonElement;

            XSSFRow sheetRow = sheet.createRow(row);
            int colCount = jsonRowArray.getSize();
            // Tracks the widest row, because rows may have different lengths and autosizing has to
            // cover every used column.
            maxColCount = Math.max(maxColCount, colCount);

            for (int col = 0; col < colCount; col++) {
                XSSFCell sheetCell = sheetRow.createCell(col);
                JsonValue jsonCellElement = jsonRowArray.getElement(col);

                // A header needs both an object value and an isNaN result of -1; every other value
                // is written as a plain value.
                if ((jsonCellElement instanceof JsonObject) && GviFormatData.isNaN(jsonCellElement) == -1) {      // header
                    String label = getLabel((JsonObject) jsonCellElement);

                    if (label != null) {
                        sheetCell.setCellValue(label);
                        int levelDepth = getLevelDepth((JsonObject) jsonCellElement);
                        // Recorded by row and column so the styling pass, which walks the sheet,
                        // can find the depth again.
                        cellLevels.put(new CellKey(row, col), levelDepth);

                        // Keeps the smallest depth per column; depths 3 and then 1 in column 0
                        // leave a minimum of 1.
                        Integer minLevel = minLevelsPerCol.get(col);
                        if (minLevel == null) minLevelsPerCol.put(col, levelDepth);
                        else minLevelsPerCol.put(col, Math.min(minLevel, levelDepth));
                    } else {
                        // An object without a label is still written through the shared cell
                        // formatter rather than as a raw value.
                        GviFormatData.Cell cell = new GviFormatData.Cell(jsonCellElement);
                        setCell(sheetCell, cell);
                    }
                } else {
                    setCellValue(sheetCell, jsonCellElement);
                }
            }
        }

        // styles definition
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            // Rows were created for every index from 0 up, so each index in this range has a row.
            XSSFRow row = sheet.getRow(r);
            // getLastCellNum is one past the last cell, so the loop stops before it; a row with
            // no cells reports -1 for both and is not visited.
            for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
                XSSFCell cell = row.getCell(c);
                int levelDepth = getLevelDepthForCell(cellLevels, r, c);
                if (levelDepth > -1) {
                    // Always present here, because a column gets a minimum whenever any cell in it
                    // gets a depth.
                    int minLevelForCol = minLevelsPerCol.get(c);
                    // A depth of 3 in a column whose minimum is 1 gets indentation 2.
                    XSSFCellStyle cellStyle = getOrCreateCellStyleForHeader(workbook, headerStyles, levelDepth - minLevelForCol);
                    cell.setCellStyle(cellStyle);
                }
            }
        }

        for (int col = 0; col < maxColCount; col++) {
            sheet.autoSizeColumn(col);
        }
        return workbook;
    }

    /**
     * Value-equal key over row and column, so a lookup with a new instance finds the recorded
     * depth.
     */
    static class CellKey {
        final int r;
        final int c;

        CellKey(int r, int c) {
            this.r = r;
            this.c = c;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CellKey cellKey = (CellKey) o;
            if (c != cellKey.c) return false;
            return r == cellKey.r;
        }

        @Override
        public int hashCode() {
            int result = r;
            result = 31 * result + c;
            return result;
        }
    }
}
