package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

/**
 * A property kept as the text received.
 */
public class XmlaUntypedProperty extends XmlaProperty<String> {
    /**
     * Any property without its own class; name and value are kept as received, unparsed.
     */
    public XmlaUntypedProperty(String name, String value) {
        super(name, value);
    }
}
