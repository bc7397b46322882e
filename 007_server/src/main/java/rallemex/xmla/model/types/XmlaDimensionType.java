package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

public final class XmlaDimensionType extends CdAbstractEnum {
    /**
     * Positions 0 to 3; UNKNOWN takes 0, so a zero code maps to it.
     */
    public static final XmlaDimensionType MD_DIMTYPE_UNKNOWN = new XmlaDimensionType(0, "MD_DIMTYPE_UNKNOWN");
    public static final XmlaDimensionType MD_DIMTYPE_TIME = new XmlaDimensionType(1, "MD_DIMTYPE_TIME");
    public static final XmlaDimensionType MD_DIMTYPE_MEASURE = new XmlaDimensionType(2, "MD_DIMTYPE_MEASURE");
    public static final XmlaDimensionType MD_DIMTYPE_OTHER = new XmlaDimensionType(3, "MD_DIMTYPE_OTHER");

    /**
     * Private: these four constants are the only values.
     */
    private XmlaDimensionType(final int position, final String name) {
        super(position, name);
    }
}
