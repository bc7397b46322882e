package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * Cardinality of a property. The positions are 1 and 2, with no 0.
 */
public final class XmlaPropertyCardinality extends CdAbstractEnum {
    public static final XmlaPropertyCardinality ONE = new XmlaPropertyCardinality(1, "ONE");
    public static final XmlaPropertyCardinality MANY = new XmlaPropertyCardinality(2, "MANY");

    private XmlaPropertyCardinality(final int position, final String name) {
        super(position, name);
    }
}
