package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

public final class XmlaLevelType extends CdAbstractEnum {
    /**
     * The position is a bit code, not an index: REGULAR is 0 and ALL is 1.
     */
    public static final XmlaLevelType MDLEVEL_TYPE_REGULAR = new XmlaLevelType(0x0000, "MDLEVEL_TYPE_REGULAR");
    public static final XmlaLevelType MDLEVEL_TYPE_ALL = new XmlaLevelType(0x0001, "MDLEVEL_TYPE_ALL");
    /**
     * Every time level has bit 0x0004 set, e.g. years 0x0014 = 0x0010 | 0x0004, months 0x0084 =
     * 0x0080 | 0x0004.
     */
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_YEARS = new XmlaLevelType(0x0014, "MDLEVEL_TYPE_TIME_YEARS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_HALF_YEAR = new XmlaLevelType(0x0024, "MDLEVEL_TYPE_TIME_HALF_YEAR");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_QUARTERS = new XmlaLevelType(0x0044, "MDLEVEL_TYPE_TIME_QUARTERS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_MONTHS = new XmlaLevelType(0x0084, "MDLEVEL_TYPE_TIME_MONTHS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_WEEKS = new XmlaLevelType(0x0104, "MDLEVEL_TYPE_TIME_WEEKS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_DAYS = new XmlaLevelType(0x0204, "MDLEVEL_TYPE_TIME_DAYS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_HOURS = new XmlaLevelType(0x0304, "MDLEVEL_TYPE_TIME_HOURS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_MINUTES = new XmlaLevelType(0x0404, "MDLEVEL_TYPE_TIME_MINUTES");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_SECONDS = new XmlaLevelType(0x0804, "MDLEVEL_TYPE_TIME_SECONDS");
    public static final XmlaLevelType MDLEVEL_TYPE_TIME_UNDEFINED = new XmlaLevelType(0x1004, "MDLEVEL_TYPE_TIME_UNDEFINED");

    /**
     * Private: the listed constants are the only values.
     */
    private XmlaLevelType(final int position, final String name) {
        super(position, name);
    }
}
