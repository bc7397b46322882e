package rallemex.dorvefen.authorization.definition.common;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * How a list of entities (e.g. schemas) is read: every entity (ALL), the listed ones (SELECTION) or
 * every entity but the listed ones (EXCLUSION).
 */
@XmlEnum
public enum OlapRoleEntityListTypeDefinition {
    ALL,
    SELECTION,
    /**
     * ALL ignores the listed names completely.
     */
    EXCLUSION
}
