package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_XML_METADATA schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_XML_METADATA", guid = "3444B255-171E-4CB9-AD98-19E57888A75F")
public interface IXmlaDiscoverXmlMetaData extends IXmlaDiscover {
    /**
     * No column is restrictable, so the XmlaAnDiscoverType above leaves restrictionOrder at its
     * empty default.
     */
    @XmlaAnDef(name = "METADATA", type = CdXmlaSchemaType.DBTYPE_XML, pos = 0)
    @Nullable
    String getMetadata();
}
