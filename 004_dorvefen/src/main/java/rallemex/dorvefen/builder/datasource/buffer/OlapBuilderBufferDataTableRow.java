package rallemex.dorvefen.builder.datasource.buffer;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Copy of the values of a row (for the given columns, stored at their index), so the row can be
 * kept once the reader has moved on.
 */
public class OlapBuilderBufferDataTableRow implements IOlapBuilderTableRow {

    private final Comparable[] values;

    /**
     * size must be greater than every given column index, or the copy throws
     * ArrayIndexOutOfBoundsException; slots of columns not listed stay null.
     */
    public OlapBuilderBufferDataTableRow(int size, List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
        this.values = new Comparable[size];
        for (IOlapBuilderDataColumnDef column : columns) {
            values[column.getIndex()] = row.getJavaNativeDataValue(column);
        }
    }

    @Override
    @Nullable
    public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef column) {
        int index = column.getIndex();
        // A column whose index falls outside the copied array reads as null instead of failing.
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
