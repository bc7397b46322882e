package rallemex.dorvefen.authorization.permissions.common;

/**
 * Unlike OlapRoleAccessDefinition, this has no NONE value.
 */
public enum OlapRoleAccess {

    READ,
    READ_WRITE;

    public boolean isWrite() {
        return this == READ_WRITE;
    }
}
