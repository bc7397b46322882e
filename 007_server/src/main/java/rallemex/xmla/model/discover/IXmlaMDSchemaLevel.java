package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaLevelType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_LEVELS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_LEVELS", guid = "C8B522DB-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_NAME", "LEVEL_UNIQUE_NAME", "LEVEL_VISIBILITY"})
public interface IXmlaMDSchemaLevel extends IXmlaDiscover {
    // The pos values run from 0 to 11 with no gaps. The RESTRICTABLE columns appear in
    // restrictionOrder in the same order as their pos.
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

    @XmlaAnDef(name = "LEVEL_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getLevelName();

    @XmlaAnDef(name = "LEVEL_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getLevelUniqueName();

    @XmlaAnDef(name = "LEVEL_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6)
    @Nullable
    String getLevelCaption();

    // LEVEL_NUMBER and LEVEL_CARDINALITY are UI4 columns held in a primitive int, so a row can
    // never report them as absent.
    @XmlaAnDef(name = "LEVEL_NUMBER", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 7)
    int getLevelNumber();

    @XmlaAnDef(name = "LEVEL_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 8)
    int getLevelCardinality();

    // An I4 column is exposed as the XmlaLevelType enum and may be null.
    @XmlaAnDef(name = "LEVEL_TYPE", type = CdXmlaSchemaType.DBTYPE_I4, pos = 9)
    @Nullable
    XmlaLevelType getLevelType();

    // A primitive boolean, so every row carries a value.
    @XmlaAnDef(name = "LEVEL_IS_VISIBLE", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 10)
    boolean isLevelVisible();

    // LEVEL_VISIBILITY is restrictable, while LEVEL_IS_VISIBLE above is not. It is a UI2 column
    // exposed as an enum and is the last name in restrictionOrder.
    @XmlaAnDef(name = "LEVEL_VISIBILITY", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 11, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaPropertyVisibility getLevelVisibility();
}
