package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_DATASOURCES schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_DATASOURCES", guid = "06C03D41-F66D-49F3-B1B8-987F7AF4CF18",
                     restrictionOrder = {"DataSourceName", "URL", "ProviderName", "ProviderType", "AuthenticationMode"})
public interface IXmlaDiscoverDataSources extends IXmlaDiscover {
    @XmlaAnDef(name = "DataSourceName", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDataSourceName();

    // This column sits at pos 1, between two restrictable columns, and restrictionOrder skips it.
    // As a result, URL is the second restriction but column 2.
    @XmlaAnDef(name = "DataSourceDescription", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1)
    @Nullable
    String getDataSourceDescription();

    @XmlaAnDef(name = "URL", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getUrl();

    // Not restrictable either, so ProviderName becomes the third restriction while it is column 4.
    @XmlaAnDef(name = "DataSourceInfo", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3)
    @Nullable
    String getDataSourceInfo();

    @XmlaAnDef(name = "ProviderName", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getProviderName();

    @XmlaAnDef(name = "ProviderType", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getProviderType();

    // The fifth and last restriction. The mixed-case names must be spelt exactly as they are in
    // restrictionOrder.
    @XmlaAnDef(name = "AuthenticationMode", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getAuthenticationMode();
}
