package rallemex.dorvefen.builder.errors;

import rallemex.dorvefen.builder.type.IOlapBuilderInputTypeConverter;

import org.jetbrains.annotations.Nullable;

/**
 * A raw value of a column could not be converted to the column's input type.
 */
public class OlapBuilderInputTypeConversionErrorException extends OlapBuilderErrorException {
    private static final long serialVersionUID = -8263466105574961045L;

    public OlapBuilderInputTypeConversionErrorException(String columnName, @Nullable Object value, @Nullable Throwable cause) {
        // Parameters: column name, the value as text, its class name ("<null>" for null), then the
        // cause's message, or an empty string without a cause.
        super(cause, OlapBuilderErrorCode.INPUT_TYPE_CONVERSION_ERROR, columnName, String.valueOf(value),
              value != null ? value.getClass().getName() : "<null>", cause != null ? cause.getMessage() : "");
    }

    public OlapBuilderInputTypeConversionErrorException(String columnName, IOlapBuilderInputTypeConverter converter, @Nullable Object value, @Nullable Throwable cause) {
        // Same parameters, except the last one starts with the simple name of the converter's Java
        // type, followed by " : " and the cause's message when there is a cause.
        super(cause, OlapBuilderErrorCode.INPUT_TYPE_CONVERSION_ERROR, columnName, String.valueOf(value),
              value != null ? value.getClass().getName() : "<null>",
              converter.getJavaNativeValueType().getSimpleName() + (cause != null ? " : " + cause.getMessage() : ""));
    }
}
