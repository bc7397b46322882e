package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaPermissions;
import rallemex.dorvefen.cluster.shared.perms.S_FactNotCreatedIncrLoadPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;

/**
 * Placeholder of the permissions of a role on a schema after an incremental load: the previous permissions
 * are updated (rather than created from scratch) when next needed.
 */
public class OlapRoleSchemaNotCreatedIncrLoadPermissions extends OlapRoleSchemaNotCreatedPermissions {

    private final IOlapSchemaPermission previous;

    private final OlapSchemaIncrLoadInfo incrLoadInfo;

    public OlapRoleSchemaNotCreatedIncrLoadPermissions(IOlapSchemaPermission previous, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // The previous permissions must not be null, since their schema is read first. The
        // placeholder keeps that same schema.
        super(previous.getSchema());
        this.previous = previous;
        this.incrLoadInfo = incrLoadInfo;
    }

    public IOlapSchemaPermission getPrevious() {
        return previous;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        // This is its own cluster definition, distinct from the plain not-created one.
        return new S_FactNotCreatedIncrLoadPermsDef();
    }

    /**
     * The previous permissions updated for the new facts (members did not change).
     */
    @Override
    public IOlapSchemaPermission increment(String roleName) {
        // Only flat permissions are copied with the load info. Any other kind is returned as is,
        // as the same instance.
        if (previous instanceof OlapRoleFlatSchemaPermissions) {
            return ((OlapRoleFlatSchemaPermissions) previous).copyForIncrementalLoad(incrLoadInfo);
        }
        return previous;
    }
}
