package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import org.jetbrains.annotations.Nullable;

/**
 * A property of the engine: its name, type, access and default value. Descriptions are singletons
 * (see OlapPropertyDescriptions), compared by name.
 */
public abstract class OlapPropertyDescription<T> {

    private final String name;

    private final Class<T> type;

    private final OlapPropertyAccessType accessType;

    protected OlapPropertyDescription(String name, Class<T> type, OlapPropertyAccessType accessType) {
        this.name = name;
        this.type = type;
        this.accessType = accessType;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public OlapPropertyAccessType getAccessType() {
        return accessType;
    }

    public abstract String getInfo();

    /**
     * Null: the property must be given.
     */
    @Nullable
    public T getDefaultValue() {
        return null;
    }

    public boolean isRequired() {
        // Required means no default, so a subclass that returns a non-null default makes the
        // property optional.
        return getDefaultValue() == null;
    }

    public abstract CdXmlaSchemaType getXmlaType();

    /**
     * The value of the text; throws an IllegalArgumentException when it is not one.
     */
    protected abstract T parse(String value);

    /**
     * The text of the value (what parse reads back).
     */
    public String toString(T value) {
        return String.valueOf(value);
    }

    public OlapProperty<T> asProperty(T value) {
        return new OlapProperty<>(this, value);
    }

    /**
     * The property of the value read from a text (at location, for the error message).
     */
    public OlapProperty<T> asPropertyFromString(String location, String value) throws OlapConfigurationException {
        try {
            // The text is trimmed first, so " true " reads as true; a null text throws inside the
            // try and is reported as a type error too.
            return new OlapProperty<>(this, parse(value.trim()));
        } catch (RuntimeException ex) {
            throw new OlapConfigurationException(ex, location, OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, name, value);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by name only, so two descriptions with the same name but different types are
        // equal.
        return this == o || (o instanceof OlapPropertyDescription && name.equals(((OlapPropertyDescription<?>) o).name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
