package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Everything is authorized, in read and write.
 */
public class OlapRoleSchemaFullControlPermissions extends OlapRoleSchemaPermissions {

    public OlapRoleSchemaFullControlPermissions(OlapSchema schema) {
        super(schema);
    }

    /**
     * Read only and drillthrough keep the base defaults, so this answers false to both.
     */
    @Override
    public S_FactPermsDef createClusterPerms() {
        // This shares its cluster definition with OlapRoleSchemaAllPermissions.
        return new S_FactFullControlPermsDef();
    }
}
