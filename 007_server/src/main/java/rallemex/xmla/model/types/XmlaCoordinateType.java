package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

public final class XmlaCoordinateType extends CdAbstractEnum {
    /**
     * Positions run 1 to 6 in declaration order, starting at 1 rather than 0.
     */
    public static final XmlaCoordinateType MDACTION_COORDINATE_CUBE = new XmlaCoordinateType(1, "MDACTION_COORDINATE_CUBE");
    public static final XmlaCoordinateType MDACTION_COORDINATE_DIMENSION = new XmlaCoordinateType(2, "MDACTION_COORDINATE_DIMENSION");
    public static final XmlaCoordinateType MDACTION_COORDINATE_LEVEL = new XmlaCoordinateType(3, "MDACTION_COORDINATE_LEVEL");
    public static final XmlaCoordinateType MDACTION_COORDINATE_MEMBER = new XmlaCoordinateType(4, "MDACTION_COORDINATE_MEMBER");
    public static final XmlaCoordinateType MDACTION_COORDINATE_SET = new XmlaCoordinateType(5, "MDACTION_COORDINATE_SET");
    public static final XmlaCoordinateType MDACTION_COORDINATE_CELL = new XmlaCoordinateType(6, "MDACTION_COORDINATE_CELL");

    /**
     * Private: the six constants are the only values.
     */
    private XmlaCoordinateType(final int position, final String name) {
        super(position, name);
    }
}
