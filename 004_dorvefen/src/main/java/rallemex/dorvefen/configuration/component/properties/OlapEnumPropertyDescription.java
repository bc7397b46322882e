package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * A property whose value is a constant of an enum (given by name, any case).
 */
public abstract class OlapEnumPropertyDescription<T extends Enum<T>> extends OlapPropertyDescription<T> {

    protected OlapEnumPropertyDescription(String name, Class<T> type) {
        this(name, type, OlapPropertyAccessType.READ_WRITE);
    }

    protected OlapEnumPropertyDescription(String name, Class<T> type, OlapPropertyAccessType accessType) {
        super(name, type, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    protected T parse(String value) {
        // The first constant whose name matches in any case is returned, e.g. "fork" gives FORK.
        for (T constant : getType().getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("unknown " + getType().getSimpleName() + " [" + value + "]");
    }

    @Override
    public String toString(T value) {
        // name() reads back through parse, since parse matches any case.
        return value.name();
    }
}
