package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaPermissions;
import rallemex.dorvefen.cluster.shared.perms.S_FactNotCreatedUnloadPartitionPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

/**
 * Placeholder of the permissions of a role on a schema after an unload of partitions: the previous permissions
 * are updated (rather than created from scratch) when next needed.
 */
public class OlapRoleSchemaNotCreatedUnloadPartitionsPermissions extends OlapRoleSchemaNotCreatedPermissions {

    private final IOlapSchemaPermission previous;

    private final OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo;

    public OlapRoleSchemaNotCreatedUnloadPartitionsPermissions(IOlapSchemaPermission previous, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        // The previous permissions must not be null, since their schema is read first. The
        // placeholder keeps that same schema.
        super(previous.getSchema());
        this.previous = previous;
        this.unloadPartitionsInfo = unloadPartitionsInfo;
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
        // The cluster definition tells the unload case apart from the load and incremental ones.
        return new S_FactNotCreatedUnloadPartitionPermsDef();
    }

    /**
     * The previous permissions updated for the new facts (members did not change).
     */
    @Override
    public IOlapSchemaPermission increment(String roleName) {
        // Only flat permissions are copied for the unloaded partitions. Any other kind is returned
        // unchanged, as the same instance.
        if (previous instanceof OlapRoleFlatSchemaPermissions) {
            return ((OlapRoleFlatSchemaPermissions) previous).copyForUnloadPartitions(unloadPartitionsInfo);
        }
        return previous;
    }
}
