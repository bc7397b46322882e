package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaSetEvaluationContext;
import rallemex.xmla.model.types.XmlaSetScope;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_SETS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_SETS", guid = "A07CCD0B-8148-11D0-87BB-00C04FC33942",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "SET_NAME", "SCOPE"})
public interface IXmlaMDSchemaSet extends IXmlaDiscover {
    // All four RESTRICTABLE columns take pos 0 to 3, matching restrictionOrder.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    @XmlaAnDef(name = "SET_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getSetName();

    // SCOPE is restrictable, is an I4 column exposed as the XmlaSetScope enum, and is the last
    // name in restrictionOrder.
    @XmlaAnDef(name = "SCOPE", type = CdXmlaSchemaType.DBTYPE_I4, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaSetScope getScope();

    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4)
    @Nullable
    String getDescription();

    @XmlaAnDef(name = "EXPRESSION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5)
    @Nullable
    String getExpression();

    // DIMENSIONS is a single string column, not a list.
    @XmlaAnDef(name = "DIMENSIONS", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6)
    @Nullable
    String getDimensions();

    @XmlaAnDef(name = "SET_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 7)
    @Nullable
    String getSetCaption();

    @XmlaAnDef(name = "SET_DISPLAY_FOLDER", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8)
    @Nullable
    String getSetDisplayFolder();

    // An I4 column exposed as an enum; it may be null.
    @XmlaAnDef(name = "SET_EVALUATION_CONTEXT", type = CdXmlaSchemaType.DBTYPE_I4, pos = 9)
    @Nullable
    XmlaSetEvaluationContext getSetEvaluationContext();
}
