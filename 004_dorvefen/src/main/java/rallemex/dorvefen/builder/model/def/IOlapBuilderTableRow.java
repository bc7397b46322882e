package rallemex.dorvefen.builder.model.def;

import rallemex.common.collection.CdMultiColumnValue;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One row read from a data table or view; values are given in the Java native type of their
 * column.
 */
public interface IOlapBuilderTableRow {

    @Nullable
    Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef column);

    /**
     * Empty rows (e.g. blank lines) are skipped.
     */
    default boolean isEmpty() {
        return false;
    }

    /**
     * The value of a single column, or the values of several columns as one multi-column value
     * (null when all of them are null).
     */
    @Nullable
    default Comparable getJavaNativeDataValues(List<IOlapBuilderDataColumnDef> columns) {
        // A single column is returned as its own value, not wrapped, so single- and multi-column
        // keys differ in type.
        if (columns.size() == 1) {
            return getJavaNativeDataValue(columns.get(0));
        }
        Comparable[] values = new Comparable[columns.size()];
        boolean allNull = true;
        for (int ii = 0; ii < values.length; ii++) {
            values[ii] = getJavaNativeDataValue(columns.get(ii));
            // Stays true only while every value read so far is null.
            allNull &= values[ii] == null;
        }
        // For example, values (null, null) give null, while (null, 3) give a multi-column value
        // that keeps both.
        return allNull ? null : new CdMultiColumnValue(values);
    }

    /**
     * Key value(s) of the row used to resolve the members of the dimension at dimensionIndex.
     */
    @Nullable
    default Comparable getJavaNativeDataValueForResolveMembers(int dimensionIndex, List<IOlapBuilderDataColumnDef> columns) {
        return getJavaNativeDataValues(columns);
    }

    /**
     * The members the row is already resolved to (e.g. rows of a lookup table); null otherwise.
     */
    @Nullable
    default OlapMember[] hasMembers() {
        return null;
    }

    @Nullable
    default OlapScalarEntity getJavaNativeDataValueAsScalarEntity(IOlapBuilderDataColumnDef column) {
        Comparable value = getJavaNativeDataValue(column);
        // A null value gives a null entity and is never passed to the column type.
        return value == null ? null : column.getType().toScalarEntity(value);
    }
}
