package rallemex.dorvefen.configuration.component;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A property defined by the user in the configuration (name and value), read by plugins.
 */
@XmlRootElement(name = "property")
public class OlapUserDefinedProperty {

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlAttribute(name = "value", required = true)
    private String value;

    /**
     * JAXB uses this no-argument constructor to create the object before it sets the fields.
     */
    public OlapUserDefinedProperty() {
    }

    /**
     * Neither name nor value is checked here.
     */
    public OlapUserDefinedProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
