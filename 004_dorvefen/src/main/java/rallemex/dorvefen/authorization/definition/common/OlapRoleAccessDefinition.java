package rallemex.dorvefen.authorization.definition.common;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * The access a role definition gives (to schemas, ...).
 */
@XmlEnum
public enum OlapRoleAccessDefinition {
    NONE,
    READ,
    READ_WRITE;

    /**
     * READ_WRITE can also read, so only NONE denies reading.
     */
    public boolean isRead() {
        return this != NONE;
    }

    /**
     * Only READ_WRITE can write.
     */
    public boolean isWrite() {
        return this == READ_WRITE;
    }
}
