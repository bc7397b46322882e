package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DMSCHEMA_MINING_MODELS schema rowset.
 */
@XmlaAnDiscoverType(name = "DMSCHEMA_MINING_MODELS", guid = "3ADD8A77-D8B9-11D2-8D2A-00E029154FDE",
                     restrictionOrder = {"MODEL_CATALOG", "MODEL_SCHEMA", "MODEL_NAME", "MODEL_TYPE"})
public interface IXmlaDMSchemaMiningModels extends IXmlaDiscover {
    // The restrictable columns hold pos 0 to 3 in the same order as restrictionOrder, so index and
    // position stay equal for all four.
    @XmlaAnDef(name = "MODEL_CATALOG", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getModelCatalog();

    @XmlaAnDef(name = "MODEL_SCHEMA", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getModelSchema();

    @XmlaAnDef(name = "MODEL_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getModelName();

    @XmlaAnDef(name = "MODEL_TYPE", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getModelType();

    // This column is not restrictable and is missing from restrictionOrder. Placing a new
    // restrictable column after it would break the index match.
    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4)
    @Nullable
    String getDescription();
}
