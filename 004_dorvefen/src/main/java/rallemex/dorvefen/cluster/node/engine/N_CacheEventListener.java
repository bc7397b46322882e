/*
 * Callbacks for schema lifecycle events, each identified by the schema's ref: full and incremental
 * loads, partition loads and unloads, applied script statements, unloads, and security permission
 * changes.
 */
package rallemex.dorvefen.cluster.node.engine;

import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;

public interface N_CacheEventListener {
    void onSchemaLoadedDone(S_SchemaRef schemaRef);

    void onSchemaLoaded(S_SchemaRef schemaRef);

    void onSchemaLoadedOnError(S_SchemaRef schemaRef);

    void onSchemaIncrLoaded(S_SchemaRef schemaRef);

    void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef);

    void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef);

    void onSchemaPartitionsLoaded(S_SchemaRef schemaRef);

    void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef);

    void onSchemaScriptStatementApplied(S_SchemaRef schemaRef);

    void onSchemaUnloaded(S_SchemaRef schemaRef);

    void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef);

    /**
     * Also receives a name and the permissions definition for the switch.
     */
    void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String name, S_FactPermsDef permsDef);
}
