package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

public abstract class OlapIntegerPropertyDescription extends OlapPropertyDescription<Integer> {

    protected OlapIntegerPropertyDescription(String name) {
        this(name, OlapPropertyAccessType.READ_WRITE);
    }

    protected OlapIntegerPropertyDescription(String name, OlapPropertyAccessType accessType) {
        super(name, Integer.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return CdXmlaSchemaType.DBTYPE_I4;
    }

    @Override
    protected Integer parse(String value) {
        // Underscores are dropped, so "1_000_000" reads as 1000000; a value outside int range
        // throws NumberFormatException.
        return Integer.valueOf(value.replace("_", ""));
    }
}
