package rallemex.xmla.model.discover.bean;

import java.util.List;

/**
 * The user-defined properties of a member: definitions and values aligned by position.
 */
public class XmlaMDSchemaMemberProperties {
    /**
     * properties.get(i) describes values.get(i). The sizes are never checked, and both lists are
     * kept as passed.
     */
    private final List<XmlaMDSchemaMemberProperty> properties;
    private final List<XmlaMDSchemaMemberPropertyValue> values;

    public XmlaMDSchemaMemberProperties(List<XmlaMDSchemaMemberProperty> properties,
                                        List<XmlaMDSchemaMemberPropertyValue> values) {
        this.properties = properties;
        this.values = values;
    }

    public List<XmlaMDSchemaMemberProperty> getProperties() {
        return properties;
    }

    public List<XmlaMDSchemaMemberPropertyValue> getValues() {
        return values;
    }
}
