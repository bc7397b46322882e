package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A column filled with scalar entities, one a row (e.g. a SQL or drillthrough result column).
 */
public abstract class TidyTableScalarEntityColumn extends TidyTableColumn {

    /**
     * values, valueTypes and valueTypesParam hold one entry per row at the same index; only
     * addScalarEntity grows them.
     */
    private final List<Object> values = new ArrayList<>();

    /**
     * Nullable because freeze drops this list and valueTypesParam.
     */
    @Nullable
    private List<OlapScalarEntityTidyType> valueTypes = new ArrayList<>();

    @Nullable
    private List<OlapScalarEntityTidyType> valueTypesParam = new ArrayList<>();

    protected TidyTableScalarEntityColumn(TidyTableClassID classID, String name) {
        super(classID, null, new TidyTableNameCaption(name, name));
    }

    /**
     * Adds the value of the next row (null: empty).
     */
    public void addScalarEntity(@Nullable OlapScalarEntity<?> entity) {
        // A null entity still takes a row in all three lists, keeping the indexes aligned. Rows
        // can only be added before freeze, which nulls the type lists.
        if (entity == null) {
            values.add(null);
            valueTypes.add(null);
            valueTypesParam.add(null);
        } else {
            values.add(entity.toTidyTableValue());
            valueTypes.add(entity.toTidyTableValueType());
            valueTypesParam.add(entity.toTidyTableValueSubType());
        }
    }

    /**
     * For JSON output: the non finite numbers become the strings "NaN", "Infinity" and "-Infinity".
     */
    public void setNaN() {
        // Only Double and Float are rewritten, in place; e.g. Double.NaN becomes "NaN" and
        // negative infinity "-Infinity". The value types are left alone, so these rows keep their
        // numeric type.
        for (int row = 0; row < values.size(); row++) {
            final Object value = values.get(row);
            if (value instanceof Double && !Double.isFinite((Double) value)) {
                values.set(row, value.toString());
            } else if (value instanceof Float && !Float.isFinite((Float) value)) {
                values.set(row, value.toString());
            }
        }
    }

    @Override
    public int getRowCount() {
        return values.size();
    }

    @Override
    @Nullable
    public Object getValue(int row) {
        return values.get(row);
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType getValueType(int row) {
        // After freeze every row reports no type, so inferType must run first.
        return valueTypes != null ? valueTypes.get(row) : null;
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType getValueTypeParam(int row) {
        return valueTypesParam != null ? valueTypesParam.get(row) : null;
    }

    @Override
    public void compact() {
        // the values are kept even when all empty: the row count is their count
    }

    @Override
    public void freeze() {
        // From here on getValueType and getValueTypeParam answer null and addScalarEntity cannot
        // be used.
        valueTypes = null;
        valueTypesParam = null;
    }
}
