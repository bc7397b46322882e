package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

public final class XmlaCubeSource extends CdAbstractBitmapEnum {
    /**
     * Bits 0x01 and 0x02, so a value can hold both sources at once, giving 0x03.
     */
    public static final XmlaCubeSource CUBE = new XmlaCubeSource(0x01);
    public static final XmlaCubeSource DIMENSION = new XmlaCubeSource(0x02);

    public XmlaCubeSource(final int value) {
        super(value);
    }

    @Override
    public XmlaCubeSource newInstance(final int value) {
        return new XmlaCubeSource(value);
    }
}
