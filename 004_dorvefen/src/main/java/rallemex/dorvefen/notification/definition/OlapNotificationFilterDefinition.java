package rallemex.dorvefen.notification.definition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * The notifications a listener accepts: regular expressions on the level (status), the type and
 * the schema; a missing one accepts everything.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "filter")
public class OlapNotificationFilterDefinition {

    /**
     * Field access: JAXB sets the fields directly, so no setters are needed, and the element names
     * here define the XML format. Each field stays null when its element is absent.
     */
    @XmlElement(name = "status", required = false)
    @Nullable
    private String status;

    @XmlElement(name = "type", required = false)
    @Nullable
    private String type;

    @XmlElement(name = "schema", required = false)
    @Nullable
    private String schema;

    @Nullable
    public String getStatus() {
        return status;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }
}
