package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaDimensionType;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_DIMENSIONS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_DIMENSIONS", guid = "C8B522D9-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "DIMENSION_NAME", "DIMENSION_UNIQUE_NAME"})
public interface IXmlaMDSchemaDimension extends IXmlaDiscover {
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    // Both the plain and the unique dimension name restrict. restrictionOrder lists the plain name
    // first, matching pos 2 and 3.
    @XmlaAnDef(name = "DIMENSION_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDimensionName();

    @XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDimensionUniqueName();

    @XmlaAnDef(name = "DIMENSION_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4)
    @Nullable
    String getDimensionCaption();

    // An unsigned 32-bit column held in an int, so only 0 to 2147483647 fit. DIMENSION_CARDINALITY
    // below has the same limit.
    @XmlaAnDef(name = "DIMENSION_ORDINAL", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 5)
    int getDimensionOrdinal();

    // An enum column declared as the signed 16-bit DBTYPE_I2, not the DBTYPE_I4 used for enums in
    // MDSCHEMA_ACTIONS.
    @XmlaAnDef(name = "DIMENSION_TYPE", type = CdXmlaSchemaType.DBTYPE_I2, pos = 6)
    @Nullable
    XmlaDimensionType getDimensionType();

    @XmlaAnDef(name = "DIMENSION_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 7)
    int getDimensionCardinality();

    @XmlaAnDef(name = "DEFAULT_HIERARCHY", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8)
    @Nullable
    String getDefaultHierarchy();
}
