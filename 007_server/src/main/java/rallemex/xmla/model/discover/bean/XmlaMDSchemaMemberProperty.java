package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;

/**
 * Definition of a user-defined member property written as an extra MDSCHEMA_MEMBERS column.
 */
public class XmlaMDSchemaMemberProperty {
    private final String name;
    private final CdXmlaSchemaType type;

    public XmlaMDSchemaMemberProperty(String name, CdXmlaSchemaType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public CdXmlaSchemaType getType() {
        return type;
    }

    /**
     * The name is used as is as an element name, so it must be a valid one.
     */
    public boolean isValid() {
        // Valid only when the name is non-empty and escaping leaves it unchanged. The empty check
        // comes first, and a null name throws NullPointerException.
        return !name.isEmpty() && CdXmlUtils.escapeForTagName(name).equals(name);
    }
}
