package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyType;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_PROPERTIES schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_PROPERTIES", guid = "C8B522DD-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "PROPERTY_TYPE", "PROPERTY_NAME", "PROPERTY_ORIGIN"})
public interface IXmlaMDSchemaProperty extends IXmlaDiscover {
    // restrictionOrder lists the eight RESTRICTABLE columns in pos order.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    @XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDimensionUniqueName();

    @XmlaAnDef(name = "HIERARCHY_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getHierarchyUniqueName();

    @XmlaAnDef(name = "LEVEL_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getLevelUniqueName();

    // PROPERTY_TYPE is an I2 column exposed as the XmlaPropertyType enum. It is restrictable and
    // may be null.
    @XmlaAnDef(name = "PROPERTY_TYPE", type = CdXmlaSchemaType.DBTYPE_I2, pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaPropertyType getPropertyType();

    @XmlaAnDef(name = "PROPERTY_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getPropertyName();

    @XmlaAnDef(name = "PROPERTY_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 7)
    @Nullable
    String getPropertyCaption();

    // DATA_TYPE is a UI2 column held in a primitive int, not an enum, so it always has a value.
    @XmlaAnDef(name = "DATA_TYPE", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 8)
    int getDataType();

    // PROPERTY_ORIGIN is restrictable and ends restrictionOrder, although PROPERTY_CAPTION and
    // DATA_TYPE sit between it and PROPERTY_NAME by pos.
    @XmlaAnDef(name = "PROPERTY_ORIGIN", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 9, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaPropertyOrigin getPropertyOrigin();

    @XmlaAnDef(name = "PROPERTY_ATTRIBUTE_HIERARCHY_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 10)
    @Nullable
    String getPropertyAttributeHierarchyName();

    // Declared as a wide-string column, but the getter returns the XmlaPropertyCardinality enum.
    @XmlaAnDef(name = "PROPERTY_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 11)
    @Nullable
    XmlaPropertyCardinality getPropertyCardinality();

    // A primitive boolean, so it is never null.
    @XmlaAnDef(name = "PROPERTY_IS_VISIBLE", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 12)
    boolean isPropertyVisible();
}
