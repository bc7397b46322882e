package rallemex.dorvefen.olap.eval.cache;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Callbacks for schema life-cycle events so caches tied to a schema can drop stale content.
 */
public interface IOlapCacheEventHandler
{
	/**
	 * Called on schema load including if error thrown (useful to cleanup
	 * temporarily allocated resources).
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaLoadedDone(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after schema loaded successfully, but before
	 * the client could use it now loaded.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after schema loading error.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after schema merged successfully, but before
	 * the client could use it now merged.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaMerged(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after schema merge error.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaMergedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after each write-back commits for a schema.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param factManagers The fact managers for which cells were written back.
	 */
	void onSchemaWriteBackCommitted(OlapEngineRequestContext requestContext, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers);

	/**
	 * Called each time a schema incremental load is performed.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param incrLoadInfo The incremental load info.
	 */
	void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

	/**
	 * Called each time a schema incremental load error is thrown.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called each time a script statement has been applied.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param scriptInformation The script information.
	 */
	void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation scriptInformation);

	/**
	 * Called after schema unloaded.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after schema partitions unload.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param unloadPartitionsInfo The unloaded partitions info.
	 */
	void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

	/**
	 * Called after schema partitions loading.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param loadPartitionsInfo The load partitions info.
	 */
	void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

	/**
	 * Called after schema partitions loading error.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * Called after all role permissions have been removed on a schema.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 */
	void onSchemaSecurityAllPermissionsRemoved(OlapEngineRequestContext requestContext, OlapSchema schema);

	/**
	 * For a given role, switches from one permissions instance to another. Previous permissions instance may be
	 * <tt>null</tt>.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param roleName The role name.
	 * @param newPerms The new permissions.
	 * @param prevPerms The previous permissions instance.
	 */
	void onSchemaSecurityPermissionsSwitched(OlapEngineRequestContext requestContext, OlapSchema schema, String roleName, IOlapSchemaPermission newPerms, @Nullable IOlapSchemaPermission prevPerms);
}
