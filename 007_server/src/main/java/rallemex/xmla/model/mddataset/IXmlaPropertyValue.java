package rallemex.xmla.model.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * A typed value that may be an MDX null; asString gives its text form.
 */
public interface IXmlaPropertyValue {
    boolean isMdxNull();

    CdXmlaSchemaType getXmlaType();

    String asString();
}
