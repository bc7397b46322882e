package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * Kinds of member. For non-string columns the position is the number written, so existing
 * positions must not change.
 */
public final class XmlaMemberType extends CdAbstractEnum {
    public static final XmlaMemberType MDMEMBER_TYPE_UNKNOWN = new XmlaMemberType(0, "MDMEMBER_TYPE_UNKNOWN");
    public static final XmlaMemberType MDMEMBER_TYPE_REGULAR = new XmlaMemberType(1, "MDMEMBER_TYPE_REGULAR");
    public static final XmlaMemberType MDMEMBER_TYPE_ALL = new XmlaMemberType(2, "MDMEMBER_TYPE_ALL");
    public static final XmlaMemberType MDMEMBER_TYPE_MEASURE = new XmlaMemberType(3, "MDMEMBER_TYPE_MEASURE");
    public static final XmlaMemberType MDMEMBER_TYPE_FORMULA = new XmlaMemberType(4, "MDMEMBER_TYPE_FORMULA");

    private XmlaMemberType(final int position, final String name) {
        super(position, name);
    }
}
