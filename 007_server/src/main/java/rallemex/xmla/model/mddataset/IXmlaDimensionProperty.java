package rallemex.xmla.model.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * A member property of a hierarchy; isKey marks the key properties.
 */
public interface IXmlaDimensionProperty {
    String getXmlaName();

    String getXmlaScopedUniqueName();

    CdXmlaSchemaType getXmlaType();

    boolean isKey();
}
