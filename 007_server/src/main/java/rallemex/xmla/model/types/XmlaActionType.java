package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

/**
 * A bitmap type: each constant is a distinct single bit, so one value can hold several action
 * types.
 */
public final class XmlaActionType extends CdAbstractBitmapEnum {
    public static final XmlaActionType MDACTION_TYPE_URL = new XmlaActionType(0x01);
    public static final XmlaActionType MDACTION_TYPE_HTML = new XmlaActionType(0x02);
    public static final XmlaActionType MDACTION_TYPE_STATEMENT = new XmlaActionType(0x04);
    public static final XmlaActionType MDACTION_TYPE_DATASET = new XmlaActionType(0x08);
    public static final XmlaActionType MDACTION_TYPE_ROWSET = new XmlaActionType(0x10);
    public static final XmlaActionType MDACTION_TYPE_COMMANDLINE = new XmlaActionType(0x20);
    public static final XmlaActionType MDACTION_TYPE_PROPRIETARY = new XmlaActionType(0x40);
    public static final XmlaActionType MDACTION_TYPE_REPORT = new XmlaActionType(0x80);
    /**
     * The highest bit in use; e.g. URL with HTML gives 0x01 | 0x02 = 0x03.
     */
    public static final XmlaActionType MDACTION_TYPE_DRILLTHROUGH = new XmlaActionType(0x100);

    public XmlaActionType(final int value) {
        super(value);
    }

    /**
     * Returns this subclass for a given combined value, so combinations keep the XmlaActionType
     * type.
     */
    @Override
    public XmlaActionType newInstance(final int value) {
        return new XmlaActionType(value);
    }
}
