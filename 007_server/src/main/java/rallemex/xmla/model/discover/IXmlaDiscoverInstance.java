package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_INSTANCES schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_INSTANCES", guid = "20518699-2474-4C15-9885-0E2E2C8E8D38",
                     restrictionOrder = {"INSTANCE_NAME"})
public interface IXmlaDiscoverInstance extends IXmlaDiscover {
    @XmlaAnDef(name = "INSTANCE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getInstanceName();

    // A primitive int, so there is no null to mark a missing port and an unset value reads as 0.
    @XmlaAnDef(name = "INSTANCE_PORT_NUMBER", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 1)
    int getInstancePortNumber();

    // The type is unsigned 32-bit but held in an int, so only 0 to 2147483647 fit.
    @XmlaAnDef(name = "INSTANCE_STATE", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 2)
    int getInstanceState();
}
