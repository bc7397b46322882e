package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DBSCHEMA_TABLES schema rowset.
 */
@XmlaAnDiscoverType(name = "DBSCHEMA_TABLES", guid = "C8B52229-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE"})
public interface IXmlaDBSchemaTables extends IXmlaDiscover {
    // The four restrictable columns hold pos 0 to 3 in restrictionOrder order, so a restriction's
    // index matches its column position.
    @XmlaAnDef(name = "TABLE_CATALOG", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getTableCatalog();

    @XmlaAnDef(name = "TABLE_SCHEMA", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getTableSchema();

    @XmlaAnDef(name = "TABLE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getTableName();

    @XmlaAnDef(name = "TABLE_TYPE", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getTableType();

    // DESCRIPTION cannot restrict, so restrictionOrder leaves it out. As the last column, it does
    // not shift any restriction index.
    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4)
    @Nullable
    String getDescription();
}
