package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * Values of a measure's aggregation. When the column is not a string column, the position is the
 * number written. The positions are not contiguous: CALCULATED is 127, not 6.
 */
public final class XmlaMeasureAggregator extends CdAbstractEnum {
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_UNKNOWN = new XmlaMeasureAggregator(0, "MDMEASURE_AGGR_UNKNOWN");
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_SUM = new XmlaMeasureAggregator(1, "MDMEASURE_AGGR_SUM");
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_COUNT = new XmlaMeasureAggregator(2, "MDMEASURE_AGGR_COUNT");
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_MIN = new XmlaMeasureAggregator(3, "MDMEASURE_AGGR_MIN");
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_MAX = new XmlaMeasureAggregator(4, "MDMEASURE_AGGR_MAX");
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_AVG = new XmlaMeasureAggregator(5, "MDMEASURE_AGGR_AVG");
    public static final XmlaMeasureAggregator MDMEASURE_AGGR_CALCULATED = new XmlaMeasureAggregator(127, "MDMEASURE_AGGR_CALCULATED");

    /**
     * Private, so the constants above are the only instances.
     */
    private XmlaMeasureAggregator(final int position, final String name) {
        super(position, name);
    }
}
