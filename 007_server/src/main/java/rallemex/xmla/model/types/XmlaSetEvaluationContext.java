package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * How a named set is evaluated. The positions are 1 and 2, with no 0.
 */
public final class XmlaSetEvaluationContext extends CdAbstractEnum {
    public static final XmlaSetEvaluationContext MDSET_RESOLUTION_STATIC = new XmlaSetEvaluationContext(1, "MDSET_RESOLUTION_STATIC");
    public static final XmlaSetEvaluationContext MDSET_RESOLUTION_DYNAMIC = new XmlaSetEvaluationContext(2, "MDSET_RESOLUTION_DYNAMIC");

    private XmlaSetEvaluationContext(final int position, final String name) {
        super(position, name);
    }
}
