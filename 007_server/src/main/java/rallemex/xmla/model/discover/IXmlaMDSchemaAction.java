package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaActionInvocation;
import rallemex.xmla.model.types.XmlaActionType;
import rallemex.xmla.model.types.XmlaCoordinateType;
import rallemex.xmla.model.types.XmlaCubeSource;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_ACTIONS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_ACTIONS", guid = "A07CCD08-8148-11D0-87BB-00C04FC33942",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "ACTION_NAME", "ACTION_TYPE", "COORDINATE", "COORDINATE_TYPE", "INVOCATION", "CUBE_SOURCE"})
public interface IXmlaMDSchemaAction extends IXmlaDiscover {
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    @XmlaAnDef(name = "ACTION_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getActionName();

    // Declared with the numeric DBTYPE_I4 while the getter returns an enum. COORDINATE_TYPE and
    // INVOCATION follow the same pattern.
    @XmlaAnDef(name = "ACTION_TYPE", type = CdXmlaSchemaType.DBTYPE_I4, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaActionType getActionType();

    @XmlaAnDef(name = "COORDINATE", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCoordinate();

    @XmlaAnDef(name = "COORDINATE_TYPE", type = CdXmlaSchemaType.DBTYPE_I4, pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaCoordinateType getCoordinateType();

    // ACTION_CAPTION through APPLICATION, pos 6 to 9, cannot restrict. They break the match
    // between position and restriction index.
    @XmlaAnDef(name = "ACTION_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6)
    @Nullable
    String getActionCaption();

    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 7)
    @Nullable
    String getDescription();

    @XmlaAnDef(name = "CONTENT", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 8)
    @Nullable
    String getContent();

    @XmlaAnDef(name = "APPLICATION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 9)
    @Nullable
    String getApplication();

    // The seventh entry in restrictionOrder, even though it is column 10, because pos 6 to 9 are
    // skipped.
    @XmlaAnDef(name = "INVOCATION", type = CdXmlaSchemaType.DBTYPE_I4, pos = 10, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaActionInvocation getInvocation();

    // Uses the unsigned 16-bit DBTYPE_UI2, unlike the DBTYPE_I4 enum columns, and is the eighth
    // and last restriction at pos 11.
    @XmlaAnDef(name = "CUBE_SOURCE", type = CdXmlaSchemaType.DBTYPE_UI2, pos = 11, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaCubeSource getCubeSource();
}
