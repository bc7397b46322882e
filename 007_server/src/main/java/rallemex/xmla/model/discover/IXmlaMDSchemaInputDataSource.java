package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_INPUT_DATASOURCES schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_INPUT_DATASOURCES", guid = "A07CCD32-8148-11D0-87BB-00C04FC33942",
                     restrictionOrder = {"CATALOG_NAME", "SCHEMA_NAME", "DATASOURCE_NAME", "DATASOURCE_TYPE"})
public interface IXmlaMDSchemaInputDataSource extends IXmlaDiscover {
    // All four columns restrict and hold pos 0 to 3 in restrictionOrder order. Every column is
    // therefore also a restriction at the same index.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "SCHEMA_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getSchemaName();

    @XmlaAnDef(name = "DATASOURCE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDataSourceName();

    // The last column and last restriction. Adding a non-restrictable column after it keeps the
    // index match, but adding one before it does not.
    @XmlaAnDef(name = "DATASOURCE_TYPE", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDataSourceType();
}
