package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverCsdlMetaData;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class XmlaDiscoverCsdlMetaDataBean implements IXmlaDiscoverCsdlMetaData {
    @Nullable
    private final String version;

    public XmlaDiscoverCsdlMetaDataBean(@Nullable String version) {
        this.version = version;
    }

    @Override
    @Nullable
    public String getVersion() {
        return version;
    }

    @Override
    @Nullable
    public String getMetadata() {
        // A null version falls back to "1.0" in the attribute, while getVersion still returns
        // null. A given version is XML-escaped, so a quote or ampersand cannot break the
        // attribute.
        return "<edmx:Edmx Version=\"" + StringEscapeUtils.escapeXml10(version == null ? "1.0" : version) + "\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\"/>";
    }
}
