/*
 * Parses a pivot-table JSON document once, in the constructor, and exposes it as a grid of top
 * headers, left headers and value cells. Missing sections, a non-integer count, or a row count
 * outside the bounds of its rows array make the constructor throw, so a built instance always has
 * every section. The top header sits to the right of the left-header columns, and the left header
 * sits below the top-header rows. Callers read headers and cells by row and column through these
 * offsets and counts.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import rallemex.common.gvi.json.JsonArray;
import rallemex.common.gvi.json.JsonParser;
import rallemex.common.gvi.json.JsonParserException;
import rallemex.common.gvi.json.JsonValue;

public class GviFormatPivotTableData extends GviFormatData {

    private final JsonValue json;
    private final JsonValue props;
    private final JsonArray cols;

    private final JsonValue topHeader;
    private final int topHeaderRowCount;
    private final JsonArray topHeaderRows;

    private final JsonValue leftHeader;
    private final int leftHeaderColCount;
    private final JsonArray leftHeaderRows;

    private final JsonValue cells;
    private final int cellRowCount;
    private final int cellColCount;
    private final JsonArray cellRows;

    public GviFormatPivotTableData(String data) {
        json = (new JsonParser()).parse(data);
        // The parser can return null, for example on blank input, and the constructor turns that
        // into a parse error.
        if (json == null) throw new JsonParserException("missing data");

        props = getExistingValue(json, "props");
        cols = getExistingArrayValue(json, "cols");

        topHeader = getExistingValue(json, "topHeader");
        topHeaderRows = getExistingArrayValue(topHeader, "headerRows");
        // The declared count must fit the headerRows array; a count of 3 with only 2 rows throws.
        topHeaderRowCount = checkRowCount(getExistingIntegerValue(topHeader, "topHeaderRowCount"), topHeaderRows, "topHeaderRowCount");

        leftHeader = getExistingValue(json, "leftHeader");
        leftHeaderColCount = getExistingIntegerValue(leftHeader, "leftHeaderColCount");
        leftHeaderRows = getExistingArrayValue(leftHeader, "headerRows");

        cells = getExistingValue(json, "cells");
        cellRows = getExistingArrayValue(cells, "cellRows");
        cellRowCount = checkRowCount(getExistingIntegerValue(cells, "cellRowCount"), cellRows, "cellRowCount");
        cellColCount = getExistingIntegerValue(cells, "cellColCount");
    }

    /**
     * Accepts 0 up to the array size inclusive, so a count below the array length leaves the extra
     * rows unread.
     */
    private static int checkRowCount(int count, JsonArray rows, String name) {
        if (count < 0 || count > rows.getSize()) {
            throw new JsonParserException("invalid [" + name + "] value [" + count + "]");
        }
        return count;
    }

    public boolean headersAsBold() {
        // True is passed as the fallback for the headersAsBold flag.
        return getBooleanValue(props, "headersAsBold", true);
    }

    public JsonArray getCols() {
        return cols;
    }

    /**
     * Top-header cells start after the left-header columns; with 2 left-header columns, top-header
     * column 0 lands in sheet column 2.
     */
    public int getTopHeaderHorizontalOffset() {
        return getLeftHeaderColCount();
    }

    public int getTopHeaderRowCount() {
        return topHeaderRowCount;
    }

    /**
     * The JSON is read again on each call, so every call returns a new Header view over the stored
     * element.
     */
    public Header getTopHeader(int row, int col) {
        JsonArray headerRow = getExistingArrayValue(topHeaderRows, "topHeaderRows", row);
        JsonValue json = getExistingValue(headerRow, "topHeaderRow", col);
        return new Header(json);
    }

    /**
     * Left-header rows start below the top-header rows; with 2 top-header rows, left-header row 0
     * lands in sheet row 2.
     */
    public int getLeftHeaderVerticalOffset() {
        return getTopHeaderRowCount();
    }

    public int getLeftHeaderColCount() {
        return leftHeaderColCount;
    }

    public Header getLeftHeader(int row, int col) {
        JsonArray headerRow = getExistingArrayValue(leftHeaderRows, "leftHeaderRows", row);
        JsonValue json = getExistingValue(headerRow, "leftHeaderRow", col);
        return new Header(json);
    }

    public int getCellRowCount() {
        return cellRowCount;
    }

    public int getCellColumnCount() {
        return cellColCount;
    }

    public Cell getCell(int row, int col) {
        JsonArray headerRow = getExistingArrayValue(cellRows, "cellRows", row);
        JsonValue json = getExistingValue(headerRow, "cellRow", col);
        return new Cell(json);
    }

    /**
     * Wraps one header element and reads its label from "lbl" and its level depth from "ld" on
     * demand.
     */
    public static class Header {

        private final JsonValue json;

        public Header(JsonValue json) {
            this.json = json;
        }

        public String getLabel() {
            return getExistingAsStringValue(json, "lbl");
        }

        public int getLevelDepth() {
            return getExistingIntegerValue(json, "ld");
        }
    }
}
