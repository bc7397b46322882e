package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

import java.lang.reflect.InvocationTargetException;

/**
 * A property whose value is a mask of flags ("A | B"): the type reads its text with its
 * constructor taking a String.
 */
public abstract class OlapMaskPropertyDescription<T> extends OlapPropertyDescription<T> {

    protected OlapMaskPropertyDescription(String name, Class<T> type) {
        this(name, type, OlapPropertyAccessType.READ_WRITE);
    }

    protected OlapMaskPropertyDescription(String name, Class<T> type, OlapPropertyAccessType accessType) {
        super(name, type, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    protected T parse(String value) {
        try {
            // The type needs a public constructor taking a String.
            return getType().getConstructor(String.class).newInstance(value);
        } catch (InvocationTargetException ex) {
            // The constructor's own exception is unwrapped, so the message carries the parse
            // failure, e.g. an unknown flag name.
            throw new IllegalArgumentException("invalid " + getType().getSimpleName() + " [" + value + "]", ex.getCause());
        } catch (ReflectiveOperationException ex) {
            // This marks a wrongly declared type rather than bad text, though asPropertyFromString
            // still reports it as a type error.
            throw new IllegalStateException("mask type without String constructor: " + getType().getName(), ex);
        }
    }
}
