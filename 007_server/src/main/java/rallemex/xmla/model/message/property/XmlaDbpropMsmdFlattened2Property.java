package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

/**
 * The DbpropMsmdFlattened2 property: flattened tabular results.
 */
public class XmlaDbpropMsmdFlattened2Property extends XmlaProperty<Boolean> {
    /**
     * The property name matched on; a Boolean value, so it may be null.
     */
    public static final String NAME = "DbpropMsmdFlattened2";

    public XmlaDbpropMsmdFlattened2Property(Boolean value) {
        super(NAME, value);
    }
}
