package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_KPIS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_KPIS", guid = "2AE44109-ED3D-4842-B16F-B694D1CB0E3F",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "KPI_NAME"})
public interface IXmlaMDSchemaKPI extends IXmlaDiscover {
    // The three RESTRICTABLE columns here are the names listed in restrictionOrder on this type.
    // Renaming or adding a restrictable column means changing both places.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    // MEASUREGROUP_NAME sits between restrictable columns at pos 2 but is not restrictable itself,
    // so it is not in restrictionOrder.
    @XmlaAnDef(name = "MEASUREGROUP_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2)
    @Nullable
    String getMeasureGroupName();

    @XmlaAnDef(name = "KPI_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getKpiName();

    @XmlaAnDef(name = "KPI_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4)
    @Nullable
    String getKpiCaption();

    @XmlaAnDef(name = "KPI_DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    String getKpiDescription();

    // KPI_VALUE, KPI_GOAL, KPI_STATUS and KPI_TREND are all wide-string columns, not numeric ones.
    @XmlaAnDef(name = "KPI_VALUE", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6)
    @Nullable
    String getKpiValue();

    @XmlaAnDef(name = "KPI_GOAL", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 7)
    @Nullable
    String getKpiGoal();

    @XmlaAnDef(name = "KPI_STATUS", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8)
    @Nullable
    String getKpiStatus();

    @XmlaAnDef(name = "KPI_TREND", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 9)
    @Nullable
    String getKpiTrend();
}
