/*
 * Holds one member property as it appears in an XMLA result, either copied from an engine scoped
 * property resolved through a name context, or built directly from explicit values for the
 * built-in member properties. All fields are final, set once by one of the two constructors. The
 * serializer reads the name, scoped name, type, key flag and user-defined flag to decide how the
 * property is declared and how member values are written.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.xmla.model.mddataset.IXmlaDimensionProperty;

public class XmlaDimensionProperty implements IXmlaDimensionProperty {
    private final String           xmlaName;
    private final String           xmlaScopedUniqueName;
    private final CdXmlaSchemaType xmlaType;
    private final String           name;
    private final boolean          isKey;
    private final boolean          isCaption;
    private final boolean          isUserDefined;

    /**
     * Names come from the scoped property resolved against nameContext, so the same property can
     * produce different XMLA names in different contexts.
     */
    public XmlaDimensionProperty(OlapNameContext nameContext, OlapResScopedDimensionProperty dorveFenProperty) {
        xmlaName             = dorveFenProperty.getXmlaName(nameContext);
        xmlaScopedUniqueName = dorveFenProperty.getXmlaScopedUniqueName(nameContext);
        xmlaType             = dorveFenProperty.getXmlaType();
        name                 = dorveFenProperty.getName();
        isKey                = dorveFenProperty.isKey();
        isCaption            = dorveFenProperty.isCaption();
        isUserDefined        = dorveFenProperty.isUserDefined();
    }

    /**
     * Used by XmlaHierarchyInfo for the fixed member properties, whose scoped names are built by
     * prepending the hierarchy name.
     */
    public XmlaDimensionProperty(String xmlaName, String xmlaScopedUniqueName, CdXmlaSchemaType xmlaType, String name, boolean isKey, boolean isCaption, boolean isUserDefined) {
        this.xmlaName             = xmlaName;
        this.xmlaScopedUniqueName = xmlaScopedUniqueName;
        this.xmlaType             = xmlaType;
        this.name                 = name;
        this.isKey                = isKey;
        this.isCaption            = isCaption;
        this.isUserDefined        = isUserDefined;
    }

    @Override
    public String getXmlaName() {
        return xmlaName;
    }

    @Override
    public String getXmlaScopedUniqueName() {
        return xmlaScopedUniqueName;
    }

    @Override
    public CdXmlaSchemaType getXmlaType() {
        return xmlaType;
    }

    public String getName() {
        return name;
    }

    /**
     * Key properties with an MDX-null value are still written, as xsi:nil elements.
     */
    @Override
    public boolean isKey() {
        return isKey;
    }

    public boolean isCaption() {
        return isCaption;
    }

    public boolean isUserDefined() {
        return isUserDefined;
    }
}
