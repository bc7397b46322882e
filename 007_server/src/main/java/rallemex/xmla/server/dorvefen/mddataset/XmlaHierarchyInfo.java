/*
 * Describes one hierarchy on an axis: its unique name and the ordered list of member properties
 * that each member on it will carry. Five built-in properties always come first, followed by the
 * requested properties whose scope covers this hierarchy. The serializer uses this order both when
 * declaring schema elements and when reading member values by index.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.xmla.model.mddataset.IXmlaHierarchyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XmlaHierarchyInfo implements IXmlaHierarchyInfo {
    private final String hierarchyUniqueName;
    /**
     * The order of this list is the order of the values that each member must supply.
     */
    private final List<XmlaDimensionProperty> properties = new ArrayList<>();

    public XmlaHierarchyInfo(OlapNameContext nameContext, OlapHierarchy hierarchy) {
        // With no requested properties, only the five built-in properties are present.
        this(nameContext, Collections.emptyList(), hierarchy);
    }

    /**
     * A requested property with a null scope applies to every hierarchy. A property whose scope
     * does not cover this hierarchy is skipped.
     */
    public XmlaHierarchyInfo(OlapNameContext nameContext, List<OlapResScopedDimensionProperty> requestedProperties, OlapHierarchy hierarchy) {
        // The unique name must be set before the built-in properties are added, because their
        // scoped names are built from it.
        this.hierarchyUniqueName = hierarchy.getUniqueName(nameContext);
        addMandatoryStuff();
        for (OlapResScopedDimensionProperty requestedProperty : requestedProperties) {
            OlapNameIdentifiableEntity scope = requestedProperty.getScope();
            if (scope != null && !scope.isScoping(hierarchy)) {
                continue;
            }
            properties.add(new XmlaDimensionProperty(nameContext, requestedProperty));
        }
    }

    private void addMandatoryStuff() {
        addMandatoryStuff("UName"    , "MEMBER_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR);
        addMandatoryStuff("Caption"  , "MEMBER_CAPTION"    , CdXmlaSchemaType.DBTYPE_WSTR);
        addMandatoryStuff("LName"    , "LEVEL_UNIQUE_NAME" , CdXmlaSchemaType.DBTYPE_WSTR);
        addMandatoryStuff("LNum"     , "LEVEL_NUMBER"      , CdXmlaSchemaType.DBTYPE_I4);
        addMandatoryStuff("DisplayInfo", "DISPLAY_INFO"    , CdXmlaSchemaType.DBTYPE_UI4);
    }

    private void addMandatoryStuff(String xmlaName, String name, CdXmlaSchemaType xmlaType) {
        // The scoped name is the hierarchy name followed by the bracketed property name; for
        // hierarchy "[Time].[Year]" and caption, this gives "[Time].[Year].[MEMBER_CAPTION]".
        // Because these names contain "].[", the serializer keeps them unchanged. Only the caption
        // entry is marked as caption; none are keys or user-defined.
        properties.add(new XmlaDimensionProperty(xmlaName, hierarchyUniqueName + ".[" + name + "]", xmlaType, name, false, name.equals("MEMBER_CAPTION"), false));
    }

    @Override
    public String getUniqueName() {
        return hierarchyUniqueName;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    @Override
    public List<XmlaDimensionProperty> getProperties() {
        return properties;
    }
}
