package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_CSDL_METADATA schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_CSDL_METADATA", guid = "87B86062-21C3-460F-B4F8-5BE98394F13B",
                     restrictionOrder = {"VERSION"})
public interface IXmlaDiscoverCsdlMetaData extends IXmlaDiscover {
    // VERSION is the only restriction, and the name matches restrictionOrder exactly.
    @XmlaAnDef(name = "VERSION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getVersion();

    // Declared DBTYPE_XML, but the getter returns a String. Because it is not restrictable,
    // restrictionOrder does not list it.
    @XmlaAnDef(name = "METADATA", type = CdXmlaSchemaType.DBTYPE_XML, pos = 1)
    @Nullable
    String getMetadata();
}
