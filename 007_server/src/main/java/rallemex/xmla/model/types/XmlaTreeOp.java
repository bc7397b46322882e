package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

/**
 * Tree operations of a member request, one bit each, so they can be combined. The declaration
 * order does not follow the bit order; only the values count.
 */
public final class XmlaTreeOp extends CdAbstractBitmapEnum {
    public static final XmlaTreeOp MDTREEOP_CHILDREN = new XmlaTreeOp(0x01);
    public static final XmlaTreeOp MDTREEOP_SELF = new XmlaTreeOp(0x08);
    public static final XmlaTreeOp MDTREEOP_PARENT = new XmlaTreeOp(0x04);
    public static final XmlaTreeOp MDTREEOP_SIBLINGS = new XmlaTreeOp(0x02);
    public static final XmlaTreeOp MDTREEOP_DESCENDANTS = new XmlaTreeOp(0x10);
    public static final XmlaTreeOp MDTREEOP_ANCESTORS = new XmlaTreeOp(0x20);

    public XmlaTreeOp(final int value) {
        super(value);
    }

    @Override
    public XmlaTreeOp newInstance(final int value) {
        return new XmlaTreeOp(value);
    }
}
