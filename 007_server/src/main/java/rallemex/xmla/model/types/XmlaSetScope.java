package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * Scope of a named set. The positions are 1 and 2, with no 0.
 */
public final class XmlaSetScope extends CdAbstractEnum {
    public static final XmlaSetScope MDSET_SCOPE_GLOBAL = new XmlaSetScope(1, "MDSET_SCOPE_GLOBAL");
    public static final XmlaSetScope MDSET_SCOPE_SESSION = new XmlaSetScope(2, "MDSET_SCOPE_SESSION");

    private XmlaSetScope(final int position, final String name) {
        super(position, name);
    }
}
