package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverXmlMetaData;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class XmlaDiscoverXmlMetaDataBean implements IXmlaDiscoverXmlMetaData {
    private final String serverId;
    private final String version;
    private final List<String> catalogNames;

    public XmlaDiscoverXmlMetaDataBean(String serverId,
                                       String version,
                                       List<String> catalogNames) {
        this.serverId = serverId;
        this.version = version;
        this.catalogNames = catalogNames;
    }

    @Override
    @Nullable
    public String getMetadata() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Server xmlns=\"http://schemas.microsoft.com/analysisservices/2003/engine\">");
        // serverId fills both ID and Name. Every inserted value is XML-escaped before it is
        // appended.
        sb.append("<ID>").append(StringEscapeUtils.escapeXml10(serverId)).append("</ID>");
        sb.append("<Name>").append(StringEscapeUtils.escapeXml10(serverId)).append("</Name>");
        sb.append("<Version>").append(StringEscapeUtils.escapeXml10(version)).append("</Version>");
        sb.append("<Databases>");
        // catalogNames must not be null. An empty list still emits an empty Databases element, and
        // each name serves as both ID and Name.
        for (String catalogName : catalogNames) {
            String name = StringEscapeUtils.escapeXml10(catalogName);
            sb.append("<Database><ID>").append(name).append("</ID><Name>").append(name).append("</Name></Database>");
        }
        sb.append("</Databases>");
        sb.append("</Server>");
        return sb.toString();
    }
}
