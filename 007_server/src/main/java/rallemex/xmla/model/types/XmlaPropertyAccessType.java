package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * Access of a property. The positions start at 1, and 3 is the ReadWrite value.
 */
public final class XmlaPropertyAccessType extends CdAbstractEnum {
    public static final XmlaPropertyAccessType Read = new XmlaPropertyAccessType(1, "Read");
    public static final XmlaPropertyAccessType Write = new XmlaPropertyAccessType(2, "Write");
    public static final XmlaPropertyAccessType ReadWrite = new XmlaPropertyAccessType(3, "ReadWrite");

    private XmlaPropertyAccessType(final int position, final String name) {
        super(position, name);
    }
}
