package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DBSCHEMA_CATALOGS schema rowset.
 */
@XmlaAnDiscoverType(name = "DBSCHEMA_CATALOGS", guid = "C8B52211-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME"})
public interface IXmlaDBSchemaCatalogs extends IXmlaDiscover {
    // This is the only column, so it makes up the whole row and is the one entry in
    // restrictionOrder.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();
}
