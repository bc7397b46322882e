package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

/**
 * Visibility flags. Two separate bits, so a value of 0x03 has both set.
 */
public final class XmlaPropertyVisibility extends CdAbstractBitmapEnum {
    public static final XmlaPropertyVisibility VISIBLE = new XmlaPropertyVisibility(0x01);
    public static final XmlaPropertyVisibility NOT_VISIBLE = new XmlaPropertyVisibility(0x02);

    public XmlaPropertyVisibility(final int value) {
        super(value);
    }

    @Override
    public XmlaPropertyVisibility newInstance(final int value) {
        return new XmlaPropertyVisibility(value);
    }
}
