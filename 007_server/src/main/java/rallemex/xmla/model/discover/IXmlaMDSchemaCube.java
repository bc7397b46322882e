package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCubeType;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_CUBES schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_CUBES", guid = "C8B522D8-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "CUBE_SOURCE"})
public interface IXmlaMDSchemaCube extends IXmlaDiscover {
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    // An enum declared with the string type DBTYPE_WSTR, whereas CUBE_SOURCE below declares
    // DBTYPE_UI2 for its enum.
    @XmlaAnDef(name = "CUBE_TYPE", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2)
    @Nullable
    XmlaCubeType getCubeType();

    // Both update columns are nullable java.util.Date values, so a cube can leave either one out.
    @XmlaAnDef(name = "LAST_SCHEMA_UPDATE", type = CdXmlaSchemaType.DBTYPE_DATE, pos = 3)
    @Nullable
    Date getLastSchemaUpdate();

    @XmlaAnDef(name = "LAST_DATA_UPDATE", type = CdXmlaSchemaType.DBTYPE_DATE, pos = 4)
    @Nullable
    Date getLastDataUpdate();

    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    String getDescription();

    // The four IS_ flags are primitive booleans, so none can be null and an unset flag reads as
    // false.
    @XmlaAnDef(name = "IS_DRILLTHROUGH_ENABLED", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 6)
    boolean isDrillthroughEnabled();

    @XmlaAnDef(name = "IS_LINKABLE", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 7)
    boolean isLinkable();

    @XmlaAnDef(name = "IS_WRITE_ENABLED", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 8)
    boolean isWriteEnabled();

    @XmlaAnDef(name = "IS_SQL_ENABLED", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 9)
    boolean isSqlEnabled();

    @XmlaAnDef(name = "CUBE_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 10)
    @Nullable
    String getCubeCaption();

    // The third restriction although it is column 11: pos 2 to 10 are not restrictable, so
    // restrictionOrder goes straight from CUBE_NAME to this one.
    @XmlaAnDef(name = "CUBE_SOURCE", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 11, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaCubeSource getCubeSource();
}
