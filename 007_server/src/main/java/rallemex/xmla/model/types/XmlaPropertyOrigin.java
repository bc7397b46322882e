package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

/**
 * Origin flags of a property. Each constant is one bit so they can be combined, e.g. 0x03 is
 * user-defined plus base.
 */
public final class XmlaPropertyOrigin extends CdAbstractBitmapEnum {
    public static final XmlaPropertyOrigin MD_USER_DEFINED = new XmlaPropertyOrigin(0x01);
    public static final XmlaPropertyOrigin MD_BASE = new XmlaPropertyOrigin(0x02);
    public static final XmlaPropertyOrigin MD_KEY = new XmlaPropertyOrigin(0x04);
    public static final XmlaPropertyOrigin MD_INTRINSIC = new XmlaPropertyOrigin(0x08);

    /**
     * Public, unlike the plain enums, so any combination of bits can be built.
     */
    public XmlaPropertyOrigin(final int value) {
        super(value);
    }

    @Override
    public XmlaPropertyOrigin newInstance(final int value) {
        return new XmlaPropertyOrigin(value);
    }
}
