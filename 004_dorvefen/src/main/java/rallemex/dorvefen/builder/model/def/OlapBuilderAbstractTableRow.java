package rallemex.dorvefen.builder.model.def;

import rallemex.common.collection.CdComparableList;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Row giving raw values (getDataImpl) that are converted here to the column's Java native type;
 * array columns give a list of converted values. A null raw value takes the column's null object.
 */
public abstract class OlapBuilderAbstractTableRow implements IOlapBuilderTableRow {

    /**
     * Raw value of the column in this row; null means no value and is replaced by the column's
     * null object.
     */
    @Nullable
    protected abstract Object getDataImpl(IOlapBuilderDataColumnDef columnDef);

    @Override
    @Nullable
    public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef column) {
        Object data = getDataImpl(column);
        // The null object is returned as is, even for array columns, so it is not wrapped in a
        // list.
        if (data == null) {
            return column.getNullObject();
        }
        if (column.isArray()) {
            CdComparableList<Comparable> values;
            // Items are converted one by one and keep their order.
            if (data instanceof Collection<?> items) {
                values = new CdComparableList<>(items.size());
                for (Object item : items) {
                    values.add(column.getType().toJavaNativeValue(column.getName(), item));
                }
            } else if (data instanceof Object[] items) {
                values = new CdComparableList<>(items.length);
                for (Object item : items) {
                    values.add(column.getType().toJavaNativeValue(column.getName(), item));
                }
            } else {
                // A single value that is neither a collection nor an array becomes a one element
                // list, e.g. 5 gives [5].
                values = new CdComparableList<>(1);
                values.add(column.getType().toJavaNativeValue(column.getName(), data));
            }
            return values;
        }
        return column.getType().toJavaNativeValue(column.getName(), data);
    }
}
