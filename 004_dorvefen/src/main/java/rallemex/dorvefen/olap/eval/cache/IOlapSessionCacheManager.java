package rallemex.dorvefen.olap.eval.cache;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * Per-user cache, keyed by UUID, that is told about schema events so it can drop results that are
 * now stale.
 */
public interface IOlapSessionCacheManager
{
	/**
	 * @return The UUID associated to this user cache.
	 */
	String getUUID();

	/**
	 * @return The associated user name.
	 */
	String getUserName();

	/**
	 * @return The associated user role name.
	 */
	String getUserRoleName();

	/**
	 * @return The creation timestamp in milliseconds since epoch.
	 */
	long getCreateTimestampMS();

	/**
	 * @return Last time, in milliseconds since epoch, the user cache was used.
	 */
	long getLastUsedTimestampMS();

	/**
	 * @return The HTTP session if any or <tt>null</tt>.
	 */
	@Nullable HttpSession getHttpSession();

	/**
	 * Clean up the cache for the user destroyed.
	 */
	void onDestroyed();

	/**
	 * Clean up the cache for schema loaded on error.
	 *
	 * @param schema The schema.
	 */
	void onSchemaLoadedOnError(OlapSchema schema);

	/**
	 * Clean up the cache for schema merge successful.
	 *
	 * @param schema The schema.
	 */
	void onSchemaMerged(OlapSchema schema);

	/**
	 * Clean up the cache in case of schema merge error.
	 *
	 * @param schema The schema.
	 */
	void onSchemaMergedOnError(OlapSchema schema);

	/**
	 * Notify a schema partitions unloading.
	 *
	 * @param schema The schema.
	 * @param unloadPartitionsInfo Partitions info.
	 */
	void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

	/**
	 * Notify a schema partition loading.
	 *
	 * @param schema The schema.
	 * @param loadPartitionsInfo Partitions info.
	 */
	void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

	/**
	 * Schema partitions loading error.
	 *
	 * @param schema The schema.
	 */
	void onSchemaPartitionsLoadError(OlapSchema schema);

	/**
	 * Notify a schema incremental load.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param incrLoadInfo The incremental load info.
	 */
	void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

	/**
	 * Clean up the cache in case of schema incremental load error.
	 *
	 * @param schema The schema.
	 */
	void onSchemaIncrLoadedOnError(OlapSchema schema);

	/**
	 * Clean up the cache possibly after schema unloading.
	 *
	 * @param schema The schema.
	 */
	void onSchemaUnloaded(OlapSchema schema);

	/**
	 * Clean up the cache for script statement successful application.
	 *
	 * @param schema The schema.
	 * @param scriptInformation    The new script information.
	 */
	void onScriptStatementApplied(OlapSchema schema, OlapScriptInformation scriptInformation);

	/**
	 * Clean up the cache for transaction commit.
	 *
	 * @param schema The schema.
	 */
	void onWriteBackCommitted(OlapSchema schema);

	/**
	 * Clean the cache for changed permissions.
	 *
	 * @param schema The schema.
	 */
	void onSecurityAllPermissionsRemoved(OlapSchema schema);

	/**
	 * Clean the cache for switched permissions.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param prevPermissions The previous schema permissions.
	 */
	void onSecurityPermissionsSwitched(OlapEngineRequestContext requestContext, OlapSchema schema, @Nullable IOlapSchemaPermission prevPermissions);
}
