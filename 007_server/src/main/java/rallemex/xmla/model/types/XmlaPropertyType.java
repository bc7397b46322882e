package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

public final class XmlaPropertyType extends CdAbstractBitmapEnum {
    /**
     * Each constant is one bit, and MDPROP_ALL is their union.
     */
    public static final XmlaPropertyType MDPROP_MEMBER = new XmlaPropertyType(0x01);
    public static final XmlaPropertyType MDPROP_CELL = new XmlaPropertyType(0x02);
    public static final XmlaPropertyType MDPROP_SYSTEM = new XmlaPropertyType(0x04);
    public static final XmlaPropertyType MDPROP_BLOB = new XmlaPropertyType(0x08);
    /**
     * 0x0F = 0x01 | 0x02 | 0x04 | 0x08. It must be widened if another flag is added.
     */
    public static final XmlaPropertyType MDPROP_ALL = new XmlaPropertyType(0x0F);

    public XmlaPropertyType(final int value) {
        super(value);
    }

    @Override
    public XmlaPropertyType newInstance(final int value) {
        return new XmlaPropertyType(value);
    }
}
