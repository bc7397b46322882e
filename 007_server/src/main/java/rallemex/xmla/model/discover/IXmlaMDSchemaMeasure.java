package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaMeasureAggregator;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_MEASURES schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_MEASURES", guid = "C8B522DC-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "MEASURE_NAME", "MEASURE_UNIQUE_NAME", "MEASUREGROUP_NAME", "MEASURE_VISIBILITY"})
public interface IXmlaMDSchemaMeasure extends IXmlaDiscover {
    // Six columns are RESTRICTABLE. restrictionOrder lists them in pos order and skips the
    // non-restrictable columns in between.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    @XmlaAnDef(name = "MEASURE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMeasureName();

    @XmlaAnDef(name = "MEASURE_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMeasureUniqueName();

    @XmlaAnDef(name = "MEASURE_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4)
    @Nullable
    String getMeasureCaption();

    // An I4 column exposed as the XmlaMeasureAggregator enum; it may be null.
    @XmlaAnDef(name = "MEASURE_AGGREGATOR", type = CdXmlaSchemaType.DBTYPE_I4, pos = 5)
    @Nullable
    XmlaMeasureAggregator getMeasureAggregator();

    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6)
    @Nullable
    String getDescription();

    // A primitive boolean, so this is always present and never null.
    @XmlaAnDef(name = "MEASURE_IS_VISIBLE", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 7)
    boolean isMeasureVisible();

    // MEASUREGROUP_NAME is restrictable although it comes after several plain columns. In
    // restrictionOrder it follows MEASURE_UNIQUE_NAME directly.
    @XmlaAnDef(name = "MEASUREGROUP_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMeasureGroupName();

    @XmlaAnDef(name = "MEASURE_DISPLAY_FOLDER", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 9)
    @Nullable
    String getMeasureDisplayFolder();

    // MEASURE_VISIBILITY is a UI2 column exposed as an enum and is the last restrictable name in
    // restrictionOrder.
    @XmlaAnDef(name = "MEASURE_VISIBILITY", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 10, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaPropertyVisibility getMeasureVisibility();
}
