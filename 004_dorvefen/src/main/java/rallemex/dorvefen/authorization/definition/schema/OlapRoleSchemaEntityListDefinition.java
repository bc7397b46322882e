package rallemex.dorvefen.authorization.definition.schema;

import rallemex.dorvefen.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of schemas (by name): every schema, the listed ones or every schema but the listed ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleSchemaEntityListDefinition {

    @XmlAttribute(name = "type", required = true)
    private OlapRoleEntityListTypeDefinition type;

    @XmlElement(name = "schema")
    private List<String> names = new ArrayList<>();

    public OlapRoleSchemaEntityListDefinition() {
    }

    public OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition type, String... names) {
        this.type = type;
        // List.of throws if any name is null. The copy keeps the list mutable.
        this.names = new ArrayList<>(List.of(names));
    }

    public OlapRoleEntityListTypeDefinition getType() {
        return type;
    }

    public List<String> getNames() {
        return names;
    }

    /**
     * Schema names are compared ignoring the case.
     */
    public boolean contains(String schemaName) {
        // Computed before the switch, even for ALL.
        final boolean listed = names.stream().anyMatch(name -> name.equalsIgnoreCase(schemaName));
        // A null type throws NullPointerException here. Validation in OlapRoleSchemasDefinition
        // reports a null type.
        switch (type) {
            case ALL:
                return true;
            case SELECTION:
                return listed;
            case EXCLUSION:
                return !listed;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // For example "ALL", or "SELECTION [sales, hr]".
        return type + (type == OlapRoleEntityListTypeDefinition.ALL ? "" : " " + names);
    }
}
