package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;

import org.jetbrains.annotations.Nullable;

/**
 * Common parsing of numeric columns: numbers are narrowed/widened, booleans give 1/0 and text is
 * parsed after trimming.
 */
public abstract class OlapBuilderNumberTypeConverter<T extends Number & Comparable<T>> extends BaseOlapInputTypeConverter<T> {

    protected OlapBuilderNumberTypeConverter(Class<T> javaNativeValueType) {
        super(javaNativeValueType);
    }

    protected abstract T fromNumber(Number value);

    protected abstract T fromString(String value);

    @Override
    public T toJavaNativeValueInternally(String columnName, Object inputValue) {
        try {
            if (inputValue instanceof Number) {
                return fromNumber((Number) inputValue);
            } else if (inputValue instanceof Boolean) {
                // A Boolean goes through fromNumber as the Integer 1 or 0, so true becomes 1.0 in
                // a double column.
                return fromNumber(((Boolean) inputValue) ? 1 : 0);
            }
            // Text is trimmed first, so " 42 " parses as 42. Any failure becomes a conversion
            // error naming the column.
            return fromString(inputValue.toString().trim());
        } catch (RuntimeException ex) {
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // No trimming and no wrapping here: bad text throws NumberFormatException directly.
        return fromString(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        return toJavaNativeValueInternally("partition-column", value).toString();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        // Unparseable text gives null instead of an error.
        try {
            return fromString(inputValue.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
