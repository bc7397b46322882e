package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaPermissions;
import rallemex.dorvefen.cluster.shared.perms.S_FactNotCreatedLoadPartitionPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;

/**
 * Placeholder of the permissions of a role on a schema after a load of partitions: the previous permissions
 * are updated (rather than created from scratch) when next needed.
 */
public class OlapRoleSchemaNotCreatedLoadPartitionsPermissions extends OlapRoleSchemaNotCreatedPermissions {

    private final IOlapSchemaPermission previous;

    private final OlapSchemaLoadPartitionsInfo loadPartitionsInfo;

    public OlapRoleSchemaNotCreatedLoadPartitionsPermissions(IOlapSchemaPermission previous, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        // The previous permissions must not be null, since their schema is read first. The
        // placeholder keeps that same schema.
        super(previous.getSchema());
        this.previous = previous;
        this.loadPartitionsInfo = loadPartitionsInfo;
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
        // The cluster definition tells this case apart from the incremental and unload ones.
        return new S_FactNotCreatedLoadPartitionPermsDef();
    }

    /**
     * The previous permissions updated for the new facts (members did not change).
     */
    @Override
    public IOlapSchemaPermission increment(String roleName) {
        // Only flat permissions are copied for the loaded partitions. Any other kind is returned
        // unchanged, as the same instance.
        if (previous instanceof OlapRoleFlatSchemaPermissions) {
            return ((OlapRoleFlatSchemaPermissions) previous).copyForLoadPartitions(loadPartitionsInfo);
        }
        return previous;
    }
}
