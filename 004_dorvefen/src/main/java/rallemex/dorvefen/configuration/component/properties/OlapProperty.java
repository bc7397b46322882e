package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * A property value. The value of a property that could not be read from the configuration is the
 * OlapConfigurationError (reported by OlapProperties.validate()).
 */
public class OlapProperty<T> {

    private final OlapPropertyDescription<T> description;

    /**
     * Object rather than T, because it may hold the OlapConfigurationError of a text that could
     * not be read.
     */
    private final Object value;

    /**
     * Overridden for a request (e.g. by an MDX annotation).
     */
    private final boolean overridden;

    public OlapProperty(OlapPropertyDescription<T> description, T value) {
        this(description, value, false);
    }

    OlapProperty(OlapPropertyDescription<T> description, Object value, boolean overridden) {
        this.description = description;
        this.value = value;
        this.overridden = overridden;
    }

    public OlapPropertyDescription<T> getDescription() {
        return description;
    }

    public String getName() {
        return description.getName();
    }

    public Object getValue() {
        return value;
    }

    public OlapProperty<T> asOverridden() {
        // Returns itself when already overridden, so a second call creates no new object.
        return overridden ? this : new OlapProperty<>(description, value, true);
    }

    public CdXmlaSchemaType getXmlaType() {
        return description.getXmlaType();
    }

    @SuppressWarnings("unchecked")
    public String getXmlaValueAsString() {
        // Falls back to String.valueOf for an error value, which is not of the property's type.
        return description.getType().isInstance(value) ? description.toString((T) value) : String.valueOf(value);
    }

    @Override
    public String toString() {
        return getName() + "=" + getXmlaValueAsString() + (overridden ? " (overridden)" : "");
    }
}
