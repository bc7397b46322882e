/*
 * Renders pivot-table JSON into an XSSF sheet. doConvertToWorkbook parses the data and creates
 * every sheet row up front. It then fills the top header, the left header and the value cells, in
 * that order, into the shared row array. Finally it freezes the header corner and autosizes
 * columns. Header styles are cached by depth and bold flag, so equal headers share one workbook
 * style.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.gvi.GviConstants;
import rallemex.common.gvi.json.JsonArray;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.common.IOlapCancellingContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.Nullable;

public class GviFormatPivotTableDataHelper extends GviFormatDataHelper {

    /**
     * Cache of header styles, keyed by value, so each distinct depth and bold pair creates only
     * one style in the workbook.
     */
    private final Map<HeaderStyleKey, XSSFCellStyle> headerStyles = new HashMap<>();
    /**
     * Set at the start of doConvertToWorkbook; the generate methods read these fields and must run
     * only after it.
     */
    private GviFormatPivotTableData pivotTable;
    private XSSFRow[] sheetRows;

    public GviFormatPivotTableDataHelper(IOlapCancellingContext context, DataSourceParameters dsParams, GviConstants.DataFormat outputFormat, @Nullable String dataName, String data) {
        super(context, dsParams, outputFormat, dataName, data);
    }

    @Override
    protected XSSFWorkbook doConvertToWorkbook() {
        pivotTable = new GviFormatPivotTableData(data);
        // One row per top-header row plus one per cell row; 2 header rows and 5 cell rows give
        // sheet rows 0 to 6, with data starting at row 2.
        sheetRows = new XSSFRow[pivotTable.getTopHeaderRowCount() + pivotTable.getCellRowCount()];
        for (int row = 0; row < sheetRows.length; row++) {
            sheetRows[row] = sheet.createRow(row);
        }

        generateTopHeader();
        generateLeftHeader();
        generateCells();

        int rowSplit = pivotTable.getTopHeaderRowCount();
        int colSplit = pivotTable.getLeftHeaderColCount();
        // The freeze pane keeps the left-header columns and top-header rows visible while
        // scrolling.
        sheet.createFreezePane(colSplit, rowSplit);

        JsonArray cols = pivotTable.getCols();
        // The number of autosized columns comes from the "cols" entries, not from the header or
        // cell counts.
        for (int col = 0; col < cols.getSize(); col++) {
            sheet.autoSizeColumn(col);
        }
        return workbook;
    }

    /**
     * Fills sheet rows 0 to topHeaderRowCount-1 and creates a cell at every position, but only
     * non-empty labels get a value and a style.
     */
    private void generateTopHeader() {
        for (int row = 0; row < pivotTable.getTopHeaderRowCount(); row++) {
            XSSFRow sheetRow = sheetRows[row];
            for (int col = 0; col < pivotTable.getCellColumnCount(); col++) {
                XSSFCell sheetCell = sheetRow.createCell(pivotTable.getTopHeaderHorizontalOffset() + col);
                GviFormatPivotTableData.Header header = pivotTable.getTopHeader(row, col);

                String label = header.getLabel();
                if (CdStringUtils.isNotEmpty(label)) {
                    sheetCell.setCellValue(label);

                    // Top headers always use depth 0, so they are never indented.
                    short levelDepth = 0;
                    XSSFCellStyle cellStyle = getOrCreateHeaderStyle(levelDepth, pivotTable.headersAsBold());
                    sheetCell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * Works column by column in two passes. The first pass finds the smallest "ld" in the column,
     * including headers with empty labels. The second pass indents each label by its depth minus
     * that minimum, so depths 2, 3 and 4 become indents 0, 1 and 2.
     */
    private void generateLeftHeader() {
        for (int col = 0; col < pivotTable.getLeftHeaderColCount(); col++) {
            int colMinLevelDepth = Integer.MAX_VALUE;
            for (int row = 0; row < pivotTable.getCellRowCount(); row++) {
                GviFormatPivotTableData.Header header = pivotTable.getLeftHeader(row, col);
                colMinLevelDepth = Math.min(colMinLevelDepth, header.getLevelDepth());
            }

            for (int row = 0; row < pivotTable.getCellRowCount(); row++) {
                // Checks for cancellation on rows 0, 1000, 2000 and so on.
                if ((row % 1000) == 0) context.assertNotCancelling("GVI-export-table (left-header) [row:" + row + "]");

                // Shifted down by the top-header row count so left headers line up with their
                // value rows.
                XSSFRow sheetRow = sheetRows[pivotTable.getLeftHeaderVerticalOffset() + row];
                XSSFCell sheetCell = sheetRow.createCell(col);

                GviFormatPivotTableData.Header header = pivotTable.getLeftHeader(row, col);

                String label = header.getLabel();
                if (CdStringUtils.isNotEmpty(label)) {
                    sheetCell.setCellValue(label);

                    // The subtraction keeps the shallowest level in each column flush left,
                    // whatever absolute depth it has.
                    short levelDepth = (short) (header.getLevelDepth() - colMinLevelDepth);
                    XSSFCellStyle cellStyle = getOrCreateHeaderStyle(levelDepth, pivotTable.headersAsBold());
                    sheetCell.setCellStyle(cellStyle);
                }
            }
        }
    }

    private void generateCells() {
        for (int row = 0; row < pivotTable.getCellRowCount(); row++) {
            // Checks for cancellation every 100 rows, more often than the left-header pass.
            if ((row % 100) == 0) context.assertNotCancelling("GVI-export-pivot-table [row:" + row + "]");

            XSSFRow sheetRow = sheetRows[pivotTable.getLeftHeaderVerticalOffset() + row];
            for (int col = 0; col < pivotTable.getCellColumnCount(); col++) {
                // Value cells share the top header's column offset, so each value sits under its
                // column header.
                XSSFCell sheetCell = sheetRow.createCell(pivotTable.getTopHeaderHorizontalOffset() + col);
                GviFormatData.Cell cell = pivotTable.getCell(row, col);
                setCell(sheetCell, cell);
            }
        }
    }

    /**
     * Returns the cached style when one exists; otherwise it creates a style with indentation
     * equal to the depth and the font from getOrCreateFont for the bold flag, then stores it.
     */
    private XSSFCellStyle getOrCreateHeaderStyle(short levelDepth, boolean headersAsBold) {
        HeaderStyleKey styleKey = new HeaderStyleKey(levelDepth, headersAsBold);
        XSSFCellStyle style = headerStyles.get(styleKey);

        if (style == null) {
            style = workbook.createCellStyle();
            style.setIndention(styleKey.indentation());
            style.setFont(getOrCreateFont(headersAsBold, null));
            headerStyles.put(styleKey, style);
        }
        return style;
    }

    /**
     * equals and hashCode both use the depth and the bold flag, so two separately built keys find
     * the same cache entry.
     */
    static class HeaderStyleKey {
        final short levelDepth;
        final boolean headersAsBold;

        HeaderStyleKey(short levelDepth, boolean headersAsBold) {
            this.levelDepth = levelDepth;
            this.headersAsBold = headersAsBold;
        }

        short indentation() {
            return levelDepth;
        }

        boolean headersAsBold() {
            return headersAsBold;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HeaderStyleKey that = (HeaderStyleKey) o;
            if (headersAsBold != that.headersAsBold) return false;
            return levelDepth == that.levelDepth;
        }

        @Override
        public int hashCode() {
            int result = levelDepth;
            result = 31 * result + (headersAsBold ? 1 : 0);
            return result;
        }
    }
}
