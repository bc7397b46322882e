package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaContent;

/**
 * The Content property: schema and/or data in the response.
 */
public class XmlaContentProperty extends XmlaProperty<XmlaContent> {
    /**
     * The property name matched on; the value says whether schema, data, both or neither are
     * returned.
     */
    public static final String NAME = "Content";

    public XmlaContentProperty(XmlaContent value) {
        super(NAME, value);
    }
}
