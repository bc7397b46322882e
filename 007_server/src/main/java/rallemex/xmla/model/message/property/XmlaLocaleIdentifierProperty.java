package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;

/**
 * The LocaleIdentifier property (a Windows LCID, e.g. 1033).
 */
public class XmlaLocaleIdentifierProperty extends XmlaProperty<Integer> {
    /**
     * The property name matched on; the value is boxed, so it may be null.
     */
    public static final String NAME = "LocaleIdentifier";

    public XmlaLocaleIdentifierProperty(Integer value) {
        super(NAME, value);
    }
}
