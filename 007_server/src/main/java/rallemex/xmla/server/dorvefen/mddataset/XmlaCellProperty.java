/*
 * Holds one cell property's name, XML/A name and XML/A schema type, plus three flags marking it as
 * the cell ordinal, the formatted value or the value. All of these are read once from the source
 * property at construction. XmlaCellData builds one instance per requested property and shares it
 * with every cell.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.xmla.model.mddataset.IXmlaCellProperty;

public class XmlaCellProperty implements IXmlaCellProperty {

    private final String name;
    private final String xmlaName;
    private final CdXmlaSchemaType xmlaType;

    private final boolean isCellOrdinal;
    private final boolean isFormattedValue;
    private final boolean isValue;

    /**
     * All six values are read here and never change afterwards.
     */
    public XmlaCellProperty(OlapCellProperty dorveFenProperty) {
        this.name = dorveFenProperty.getName();
        this.xmlaName = dorveFenProperty.getXmlaName();
        this.xmlaType = dorveFenProperty.getXmlaType();
        this.isCellOrdinal = dorveFenProperty.isCellOrdinal();
        this.isFormattedValue = dorveFenProperty.isFormattedValue();
        this.isValue = dorveFenProperty.isValue();
    }

    public String getName() {
        return name;
    }

    public String getXmlaName() {
        return xmlaName;
    }

    public CdXmlaSchemaType getXmlaType() {
        return xmlaType;
    }

    public boolean isCellOrdinal() {
        return isCellOrdinal;
    }

    public boolean isFormattedValue() {
        return isFormattedValue;
    }

    /**
     * XmlaCell passes this flag to the value wrapper for each non-null property value.
     */
    public boolean isValue() {
        return isValue;
    }
}
