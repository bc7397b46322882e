package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

public final class XmlaActionInvocation extends CdAbstractEnum {
    /**
     * Positions are 1, 2 and 4, not a consecutive run; new kinds must keep the numbers they are
     * given.
     */
    public static final XmlaActionInvocation MDACTION_INVOCATION_INTERACTIVE = new XmlaActionInvocation(1, "MDACTION_INVOCATION_INTERACTIVE");
    public static final XmlaActionInvocation MDACTION_INVOCATION_ON_OPEN = new XmlaActionInvocation(2, "MDACTION_INVOCATION_ON_OPEN");
    public static final XmlaActionInvocation MDACTION_INVOCATION_BATCH = new XmlaActionInvocation(4, "MDACTION_INVOCATION_BATCH");

    private XmlaActionInvocation(final int position, final String name) {
        super(position, name);
    }
}
