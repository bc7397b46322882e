package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_MEASUREGROUPS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_MEASUREGROUPS", guid = "E1625EBF-FA96-42FD-BEA6-DB90ADAFD96B",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "MEASUREGROUP_NAME"})
public interface IXmlaMDSchemaMeasureGroup extends IXmlaDiscover {
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    // MEASUREGROUP_NAME is the last restrictable column and closes restrictionOrder.
    @XmlaAnDef(name = "MEASUREGROUP_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMeasureGroupName();

    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3)
    @Nullable
    String getDescription();

    // A primitive boolean, so each row reports a value and never null.
    @XmlaAnDef(name = "IS_WRITE_ENABLED", type = CdXmlaSchemaType.DBTYPE_BOOL, pos = 4)
    boolean isWriteEnabled();

    // The caption is at pos 5, after DESCRIPTION, even though the name comes first.
    @XmlaAnDef(name = "MEASUREGROUP_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    String getMeasureGroupCaption();
}
