package rallemex.xmla.model.message;

import java.util.Objects;

/**
 * One property of an XMLA request (e.g. Catalog, Format, LocaleIdentifier) with its typed value.
 * Two properties are equal when their class, name and value are; they are part of result cache keys.
 */
public abstract class XmlaProperty<T> {
    private final String name;
    private final T value;

    protected XmlaProperty(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    /**
     * The value as written in an XMLA request.
     */
    public String toXmlaString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact classes are compared, so two property subclasses with the same name and value stay
        // distinct as cache keys.
        if (o == null || getClass() != o.getClass()) return false;
        XmlaProperty<?> that = (XmlaProperty<?>) o;
        return name.equals(that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Built only from name and value, matching equals; a null value hashes to zero.
        return 31 * name.hashCode() + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return name + "=" + toXmlaString();
    }
}
