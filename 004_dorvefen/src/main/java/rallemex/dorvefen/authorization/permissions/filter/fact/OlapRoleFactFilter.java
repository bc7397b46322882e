package rallemex.dorvefen.authorization.permissions.filter.fact;

import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;

/**
 * The facts a role may see, as sent to the cluster nodes (which filter the facts accordingly).
 */
public abstract class OlapRoleFactFilter {

    /**
     * Builds the permissions definition that the cluster nodes filter facts with.
     */
    public abstract S_FactPermsDef createClusterSchemaSecurityPermsDef();
}
