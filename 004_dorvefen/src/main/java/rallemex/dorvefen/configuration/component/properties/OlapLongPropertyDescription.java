package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

public abstract class OlapLongPropertyDescription extends OlapPropertyDescription<Long> {

    protected OlapLongPropertyDescription(String name) {
        this(name, OlapPropertyAccessType.READ_WRITE);
    }

    protected OlapLongPropertyDescription(String name, OlapPropertyAccessType accessType) {
        super(name, Long.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return CdXmlaSchemaType.DBTYPE_I8;
    }

    @Override
    protected Long parse(String value) {
        // Underscores are dropped, so "10_000" reads as 10000; a value outside long range throws
        // NumberFormatException.
        return Long.valueOf(value.replace("_", ""));
    }
}
