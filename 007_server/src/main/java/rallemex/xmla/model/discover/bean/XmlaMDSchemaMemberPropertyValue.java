package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;

/**
 * Value of a user-defined member property of an MDSCHEMA_MEMBERS row.
 */
public class XmlaMDSchemaMemberPropertyValue implements IXmlaPropertyValue {
    /**
     * An MDX null is signalled by this flag, not by the content of asString. Both are stored as
     * passed.
     */
    private final boolean isMdxNull;
    private final CdXmlaSchemaType xmlaType;
    private final String asString;

    public XmlaMDSchemaMemberPropertyValue(boolean isMdxNull, CdXmlaSchemaType xmlaType, String asString) {
        this.isMdxNull = isMdxNull;
        this.xmlaType = xmlaType;
        this.asString = asString;
    }

    @Override
    public boolean isMdxNull() {
        return isMdxNull;
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return xmlaType;
    }

    @Override
    public String asString() {
        return asString;
    }
}
