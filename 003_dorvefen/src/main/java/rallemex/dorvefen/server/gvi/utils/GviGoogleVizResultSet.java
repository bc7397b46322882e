/*
 * Walks a select result row by row, converting each cell value along the first axis into the
 * caller's row array starting at offset. With exactly two axes, rows follow the tuples of the
 * second axis; otherwise a single row is produced. hasNextRow fills the next row lazily and must
 * be called before nextRow. nextRow hands back the same shared array each time, which the next
 * hasNextRow overwrites, so callers copy anything they keep.
 */
package rallemex.dorvefen.server.gvi.utils;

import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.server.gvi.request.common.errors.GviClassCastException;

class GviGoogleVizResultSet<CELL> {

    private OlapResSelectStatementDataSet result;
    private int rows;
    private int columns;
    private int[] point;
    private int r;
    private CELL[] next, row;
    private int offset;
    private GviGoogleVizConverter<CELL> converter;
    private boolean has2Axes;

    GviGoogleVizResultSet(OlapResSelectStatementDataSet result, GviGoogleVizConverter<CELL> converter, CELL[] row, int offset) {
        this.converter = converter;
        this.result = result;
        this.point = new int[result.getAxes().length];
        this.has2Axes = result.getAxes().length == 2;
        // With one axis the result yields one row; with two axes, for example 3 row tuples and 4
        // column tuples, it yields 3 rows of 4 converted cells each.
        this.rows = (has2Axes ? result.getAxes()[1].getTupleCount() : 1);
        this.columns = result.getAxes()[0].getTupleCount();
        this.row = row;
        this.offset = offset;
    }

    public boolean hasNextRow() throws GviClassCastException {
        // A new row is filled only after the previous one was taken by nextRow, so calling
        // hasNextRow repeatedly does not skip rows.
        if ((next == null) && (r < rows)) {
            if (has2Axes) {
                point[1] = r;
            }
            int c = columns;
            // Columns are converted from the last to the first, each written at offset plus its
            // column index.
            while (c-- > 0) {
                point[0] = c;
                OlapScalarEntity cellValue = result.getCells().getCell(point)
                        .getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
                CELL cell = converter.convert(c, cellValue);
                row[offset + c] = cell;
            }
            r++;
            // next points to the caller's array itself, not a copy.
            next = row;
        }
        return next != null;
    }

    public CELL[] nextRow() {
        CELL[] tmp = next;
        next = null;
        return tmp;
    }
}
