package rallemex.dorvefen.builder.type;

import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Turns raw values read from a data source into the Java native value of one input type.
 */
public interface IOlapBuilderInputTypeConverter<T extends Comparable> {

    Class<T> getJavaNativeValueType();

    /**
     * In BaseOlapInputTypeConverter a null input gives null, and the column name only goes into
     * conversion errors.
     */
    @Nullable
    T toJavaNativeValue(String columnName, @Nullable Object inputValue);

    /**
     * The numeric and boolean converters return null for unparseable text instead of throwing.
     */
    @Nullable
    Comparable parseJavaNativeValue(String inputValue);

    Object toJdbcForPartitionKey(String value);

    String toStringForPartitionKey(Object value);

    OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType);
}
