package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

public abstract class OlapBooleanPropertyDescription extends OlapPropertyDescription<Boolean> {

    protected OlapBooleanPropertyDescription(String name) {
        this(name, OlapPropertyAccessType.READ_WRITE);
    }

    protected OlapBooleanPropertyDescription(String name, OlapPropertyAccessType accessType) {
        super(name, Boolean.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return CdXmlaSchemaType.DBTYPE_BOOL;
    }

    /**
     * Only "true" or "false" (any case).
     */
    @Override
    protected Boolean parse(String value) {
        // Stricter than Boolean.parseBoolean, which turns any other text into false; here, e.g.,
        // "yes" is rejected.
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean [" + value + "]");
    }
}
