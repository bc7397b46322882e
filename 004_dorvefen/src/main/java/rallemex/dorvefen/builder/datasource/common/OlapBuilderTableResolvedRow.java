package rallemex.dorvefen.builder.datasource.common;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import org.jetbrains.annotations.Nullable;

/**
 * A row whose values are already read (stored at the index of their column), so it can be
 * processed after its reader has moved on.
 */
public class OlapBuilderTableResolvedRow implements IOlapBuilderTableRow {

    private final Comparable[] values;

    public OlapBuilderTableResolvedRow(Comparable[] values) {
        // The array is held, not copied, so later changes to it show through this row.
        this.values = values;
    }

    @Override
    @Nullable
    public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef column) {
        int index = column.getIndex();
        // An index outside the array, including a negative one, gives null rather than an
        // exception.
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
