package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

public final class XmlaCubeType extends CdAbstractEnum {
    /**
     * A plain enum with positions 1 and 2: one cube type per value, never combined.
     */
    public static final XmlaCubeType CUBE = new XmlaCubeType(1, "CUBE");
    public static final XmlaCubeType DIMENSION = new XmlaCubeType(2, "DIMENSION");

    private XmlaCubeType(final int position, final String name) {
        super(position, name);
    }
}
