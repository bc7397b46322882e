package rallemex.xmla.model.message.property;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaVisualMode;

/**
 * The VisualMode property, written as its number (0 default, 1 visual totals, 2 non visual).
 */
public class XmlaVisualModeProperty extends XmlaProperty<XmlaVisualMode> {
    public static final String NAME = "VisualMode";

    public XmlaVisualModeProperty(XmlaVisualMode value) {
        super(NAME, value);
    }

    /**
     * Writes the ordinal, so the constants of XmlaVisualMode must stay in the order 0, 1, 2; a
     * null value cannot be written.
     */
    @Override
    public String toXmlaString() {
        return String.valueOf(getValue().ordinal());
    }
}
