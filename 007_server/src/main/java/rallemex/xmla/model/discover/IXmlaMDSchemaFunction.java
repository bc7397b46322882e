package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaFunctionOrigin;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_FUNCTIONS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_FUNCTIONS", guid = "A07CCD07-8148-11D0-87BB-00C04FC33942",
                     restrictionOrder = {"FUNCTION_NAME", "ORIGIN", "INTERFACE_NAME", "LIBRARY_NAME"})
public interface IXmlaMDSchemaFunction extends IXmlaDiscover {
    // DESCRIPTION, PARAMETER_LIST and RETURN_TYPE between the restrictions are skipped, so ORIGIN
    // is the second restriction while sitting at pos 4.
    @XmlaAnDef(name = "FUNCTION_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getFunctionName();

    @XmlaAnDef(name = "DESCRIPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1)
    @Nullable
    String getDescription();

    @XmlaAnDef(name = "PARAMETER_LIST", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2)
    @Nullable
    String getParameterList();

    // A plain primitive int, unlike the enum-typed ORIGIN, so it is never null.
    @XmlaAnDef(name = "RETURN_TYPE", type = CdXmlaSchemaType.DBTYPE_I4, pos = 3)
    int getReturnType();

    // An enum declared as DBTYPE_I4 and restrictable, listed second in restrictionOrder.
    @XmlaAnDef(name = "ORIGIN", type = CdXmlaSchemaType.DBTYPE_I4, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaFunctionOrigin getOrigin();

    @XmlaAnDef(name = "INTERFACE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getInterfaceName();

    @XmlaAnDef(name = "LIBRARY_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getLibraryName();

    @XmlaAnDef(name = "CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 7)
    @Nullable
    String getCaption();
}
