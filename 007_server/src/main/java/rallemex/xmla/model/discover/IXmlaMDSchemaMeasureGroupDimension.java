package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaPropertyCardinality;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_MEASUREGROUP_DIMENSIONS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_MEASUREGROUP_DIMENSIONS", guid = "A07CCD33-8148-11D0-87BB-00C04FC33942",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "MEASUREGROUP_NAME", "DIMENSION_UNIQUE_NAME"})
public interface IXmlaMDSchemaMeasureGroupDimension extends IXmlaDiscover {
    // The four RESTRICTABLE columns appear in restrictionOrder in pos order.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    @XmlaAnDef(name = "MEASUREGROUP_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMeasureGroupName();

    // MEASUREGROUP_CARDINALITY and DIMENSION_CARDINALITY are declared as wide-string columns, but
    // their getters return the XmlaPropertyCardinality enum.
    @XmlaAnDef(name = "MEASUREGROUP_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3)
    @Nullable
    XmlaPropertyCardinality getMeasureGroupCardinality();

    // DIMENSION_UNIQUE_NAME is restrictable at pos 4, after a plain column, and is the last name
    // in restrictionOrder.
    @XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDimensionUniqueName();

    @XmlaAnDef(name = "DIMENSION_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    XmlaPropertyCardinality getDimensionCardinality();

    // Both visibility and fact-dimension flags are primitive booleans, so they are never null.
    @XmlaAnDef(name = "DIMENSION_IS_VISIBLE", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 6)
    boolean isDimensionVisible();

    @XmlaAnDef(name = "DIMENSION_IS_FACT_DIMENSION", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 7)
    boolean isDimensionFactDimension();

    // DIMENSION_PATH and DIMENSION_GRANULARITY are plain nullable strings with no restriction.
    @XmlaAnDef(name = "DIMENSION_PATH", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8)
    @Nullable
    String getDimensionPath();

    @XmlaAnDef(name = "DIMENSION_GRANULARITY", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 9)
    @Nullable
    String getDimensionGranularity();
}
