package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

public final class XmlaFunctionOrigin extends CdAbstractEnum {
    /**
     * Positions 1 and 2; no constant takes 0.
     */
    public static final XmlaFunctionOrigin MDX_FUNCTION = new XmlaFunctionOrigin(1, "MDX_FUNCTION");
    public static final XmlaFunctionOrigin USER_DEFINED_FUNCTION = new XmlaFunctionOrigin(2, "USER_DEFINED_FUNCTION");

    private XmlaFunctionOrigin(final int position, final String name) {
        super(position, name);
    }
}
