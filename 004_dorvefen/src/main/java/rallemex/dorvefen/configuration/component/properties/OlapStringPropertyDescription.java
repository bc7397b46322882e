package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * String-typed description: values are taken as given, XMLA type DBTYPE_WSTR.
 */
public abstract class OlapStringPropertyDescription extends OlapPropertyDescription<String> {

    /**
     * Read-write unless an access type is given.
     */
    protected OlapStringPropertyDescription(String name) {
        this(name, OlapPropertyAccessType.READ_WRITE);
    }

    protected OlapStringPropertyDescription(String name, OlapPropertyAccessType accessType) {
        super(name, String.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    protected String parse(String value) {
        return value;
    }
}
