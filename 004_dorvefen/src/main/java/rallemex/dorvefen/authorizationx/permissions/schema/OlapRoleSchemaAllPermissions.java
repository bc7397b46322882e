package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Every entity of the schema is authorized, with the given access (read only or read/write);
 * drillthrough may be denied.
 */
public class OlapRoleSchemaAllPermissions extends OlapRoleSchemaPermissions {

    /**
     * This is not checked for null, and isReadOnly dereferences it.
     */
    private final OlapRoleAccess access;

    private final boolean drillthroughDenied;

    public OlapRoleSchemaAllPermissions(OlapSchema schema, OlapRoleAccess access, boolean drillthroughDenied) {
        super(schema);
        this.access = access;
        this.drillthroughDenied = drillthroughDenied;
    }

    @Override
    public boolean isReadOnly() {
        // Only the write access makes these permissions writable; any other access gives read
        // only.
        return !access.isWrite();
    }

    @Override
    public boolean isDrillthroughDenied() {
        return drillthroughDenied;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        // This is the same cluster definition as full control, whatever the access or the
        // drillthrough flag.
        return new S_FactFullControlPermsDef();
    }
}
