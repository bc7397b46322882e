package rallemex.dorvefen.authorization.definition.role;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The roles file (dorveFenRoles.icc-roles).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "roles")
public class OlapRoleDefinitions {

    /**
     * Format version; null for the old format (not migrated).
     */
    @XmlAttribute(name = "version")
    @Nullable
    private Integer version;

    /**
     * Starts empty, so a new instance has no roles instead of null.
     */
    @XmlElement(name = "role")
    private List<OlapRoleDefinition> definitions = new ArrayList<>();

    public OlapRoleDefinitions() {
    }

    public OlapRoleDefinitions(@Nullable Integer version, List<OlapRoleDefinition> definitions) {
        this.version = version;
        // The list is kept as given, and getDefinitions returns that same list.
        this.definitions = definitions;
    }

    @Nullable
    public Integer getVersion() {
        return version;
    }

    public List<OlapRoleDefinition> getDefinitions() {
        return definitions;
    }

    @Nullable
    public OlapRoleDefinition getRoleDefinitionByName(String name) {
        // The match is case-sensitive, and the first match wins when names repeat. A null name
        // throws.
        for (OlapRoleDefinition definition : definitions) {
            if (name.equals(definition.getName())) {
                return definition;
            }
        }
        return null;
    }
}
