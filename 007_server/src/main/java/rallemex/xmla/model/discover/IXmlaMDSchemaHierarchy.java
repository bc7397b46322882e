package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_HIERARCHIES schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_HIERARCHIES", guid = "C8B522DA-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_NAME", "HIERARCHY_UNIQUE_NAME", "HIERARCHY_VISIBILITY"})
public interface IXmlaMDSchemaHierarchy extends IXmlaDiscover {
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    // There is no DIMENSION_NAME column here, so the dimension is restricted only by its unique
    // name, the third restriction.
    @XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDimensionUniqueName();

    @XmlaAnDef(name = "HIERARCHY_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getHierarchyName();

    @XmlaAnDef(name = "HIERARCHY_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getHierarchyUniqueName();

    @XmlaAnDef(name = "HIERARCHY_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    String getHierarchyCaption();

    // Declared as the same DBTYPE_I2 enum column as in MDSCHEMA_DIMENSIONS.
    @XmlaAnDef(name = "DIMENSION_TYPE", type = CdXmlaSchemaType.DBTYPE_I2, pos = 6)
    @Nullable
    XmlaDimensionType getDimensionType();

    // Unsigned 32-bit held in an int, so only 0 to 2147483647 fit. HIERARCHY_ORDINAL has the same
    // range.
    @XmlaAnDef(name = "HIERARCHY_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 7)
    int getHierarchyCardinality();

    @XmlaAnDef(name = "DEFAULT_MEMBER", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8)
    @Nullable
    String getDefaultMember();

    @XmlaAnDef(name = "ALL_MEMBER", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 9)
    @Nullable
    String getAllMember();

    @XmlaAnDef(name = "HIERARCHY_ORDINAL", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 10)
    int getHierarchyOrdinal();

    // A primitive boolean, so it is never null and reads false by default.
    @XmlaAnDef(name = "HIERARCHY_IS_VISIBLE", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 11)
    boolean isHierarchyVisible();

    @XmlaAnDef(name = "HIERARCHY_DISPLAY_FOLDER", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 12)
    @Nullable
    String getHierarchyDisplayFolder();

    // The sixth restriction, at pos 13, after eight non-restrictable columns. It is declared
    // DBTYPE_UI2 while the getter returns an enum.
    @XmlaAnDef(name = "HIERARCHY_VISIBILITY", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 13, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaPropertyVisibility getHierarchyVisibility();
}
