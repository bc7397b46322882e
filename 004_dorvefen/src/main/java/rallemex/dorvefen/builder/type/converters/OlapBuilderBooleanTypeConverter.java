package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapBooleanScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Numbers are true when not zero; text accepts true/false, yes/no and 1/0 (case-insensitive).
 */
public final class OlapBuilderBooleanTypeConverter extends BaseOlapInputTypeConverter<Boolean> {

    public OlapBuilderBooleanTypeConverter() {
        super(Boolean.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapBooleanScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // Boolean.valueOf is true only for "true", ignoring case. Here "yes" or "1" give false.
        return Boolean.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Normalises every accepted form: "YES", 1 and "1" all give "true". Unrecognised text
        // throws a conversion error.
        return toJavaNativeValueInternally("partition-column", value).toString();
    }

    @Override
    public Boolean toJavaNativeValueInternally(String columnName, Object inputValue) {
        if (inputValue instanceof Boolean) {
            return (Boolean) inputValue;
        } else if (inputValue instanceof Number) {
            // Any non-zero number is true: 0.5 and -1 give true, 0 and 0.0 give false.
            return ((Number) inputValue).doubleValue() != 0;
        }
        Boolean value = parse(inputValue.toString());
        if (value == null) {
            // Unrecognised text is reported here with no cause, before the base class's wrapping
            // applies.
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, null);
        }
        return value;
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        return parse(inputValue);
    }

    @Nullable
    private static Boolean parse(String text) {
        String value = text.trim();
        // Only the exact digits 1 and 0 are accepted, so "01" or "2" give null.
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "0".equals(value)) {
            return Boolean.FALSE;
        }
        return null;
    }
}
