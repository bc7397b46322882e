/*
 * Converts OLAP scalar values into GVI table cells of a given column type. getType gives the GVI
 * type an entity reports, and getCell makes a cell of the requested type, using the entity's own
 * cell when the types match, text when a string form is wanted, and a typed null cell for anything
 * else.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.Value;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.olap.entity.scalar.OlapErrorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.server.gvi.request.common.errors.GviClassCastException;

import org.jetbrains.annotations.Nullable;

public class GviValueTypeUtil {

    private static TableCell toEmpty(ValueType type) {
        return new TableCell(Value.getNullValueFromValueType(type));
    }

    @Nullable
    public static ValueType getType(@Nullable OlapScalarEntity scalarEntity) {
        return scalarEntity == null ? null : scalarEntity.gviValueType();
    }

    public static TableCell getCell(ValueType type, @Nullable OlapScalarEntity value) throws GviClassCastException {
        // Missing values, MDX nulls and error entities all become an empty cell of the column type
        // instead of failing.
        if (value == null || value.isMdxNull() || value instanceof OlapErrorEntity) {
            return toEmpty(type);
        }
        TableCell cell = value.gviTableCell();
        if (cell != null && cell.getType() == type) {
            return cell;
        }

        // Only TEXT can take a value of another type: a number cell asked for as TEXT becomes a
        // text cell holding the cell's string form, or the entity's own string form when it has no
        // cell, while the same number asked for as DATE ends up as an empty DATE cell.
        switch (type) {
            case TEXT: {
                TableCell originalCell = value.gviTableCell();
                return new TableCell(originalCell == null ? value.toString() : originalCell.toString());
            }
        }
        return toEmpty(type);
    }
}
