package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.dorvefen.builder.type.IOlapBuilderInputTypeConverter;

import org.jetbrains.annotations.Nullable;

/**
 * Null stays null; anything else goes to the subclass, whose unexpected runtime failures become
 * conversion errors naming the column.
 */
public abstract class BaseOlapInputTypeConverter<T extends Comparable> implements IOlapBuilderInputTypeConverter<T> {

    private final Class<T> javaNativeValueType;

    protected BaseOlapInputTypeConverter(Class<T> javaNativeValueType) {
        this.javaNativeValueType = javaNativeValueType;
    }

    @Override
    public Class<T> getJavaNativeValueType() {
        return javaNativeValueType;
    }

    @Override
    @Nullable
    public T toJavaNativeValue(String columnName, @Nullable Object inputValue) {
        // Null returns before the subclass is called, so subclasses never receive null.
        if (inputValue == null) {
            return null;
        }
        try {
            return toJavaNativeValueInternally(columnName, inputValue);
        } catch (OlapBuilderInputTypeConversionErrorException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            // Any other runtime failure is wrapped together with the column name and the offending
            // value.
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    public abstract T toJavaNativeValueInternally(String columnName, Object inputValue);
}
