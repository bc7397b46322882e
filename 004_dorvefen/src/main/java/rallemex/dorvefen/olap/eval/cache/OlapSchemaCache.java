/*
 * Holds one schema's non-empty caches, one per non-empty cube, and empties them when schema
 * lifecycle events arrive. getOrCreateNonEmptyCache builds each cache lazily, and only when a
 * cache manager was supplied and the schema's policy is not NONE. Load, merge, incremental load,
 * unload and partition events, whether they succeed or fail, clear every cube cache and then call
 * the behavior-cache hook. Script statements and permission changes reach only that hook, which
 * does nothing, and write-back commits clear nothing.
 */
package rallemex.dorvefen.olap.eval.cache;

import rallemex.dorvefen.builder.type.NonEmptyCachePolicy;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapCubeNonEmptyCache;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapNonEmptyCacheManager;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaCache implements IOlapCacheEventHandler
{
	private final OlapNonEmptyCacheManager nonEmptyCacheManager;
	private final OlapSchema schema;
	private final NonEmptyCachePolicy nonEmptyCachePolicy;
	/**
	 * Keyed by each cube's non-empty cube, so cubes that return the same non-empty cube share one
	 * entry. Entries are never removed; the clear handlers only empty them.
	 */
	private final Map<OlapRegularCube, OlapCubeNonEmptyCache> nonEmptyCaches = new ConcurrentHashMap<>();

	/**
	 * Creates an empty cache for a schema.
	 *
	 * @param nonEmptyCacheManager Non-empty cache manager.
	 * @param schema               The linked schema.
	 */
	public OlapSchemaCache(@Nullable OlapNonEmptyCacheManager nonEmptyCacheManager, OlapSchema schema)
	{
		this.nonEmptyCacheManager = nonEmptyCacheManager;
		this.schema = schema;
		// The policy is read once from the definition factory and kept for the life of this
		// instance.
		this.nonEmptyCachePolicy = schema.getDefinitionFactory().nonEmptyCachePolicy();
	}

	/**
	 * @return the schema name.
	 */
	public String getSchemaName()
	{
		return schema.getName();
	}

	/**
	 * @return <tt>true</tt> if non-empty cache is available.
	 */
	public boolean isNonEmptyCacheAvailable()
	{
		// Either a null manager, which the constructor allows, or the NONE policy turns caching
		// off.
		return nonEmptyCacheManager != null && nonEmptyCachePolicy != NonEmptyCachePolicy.NONE;
	}

	/**
	 * @param cube A cube.
	 * @return Non-empty cache for specified cube or null.
	 */
	@Nullable public OlapCubeNonEmptyCache getOrCreateNonEmptyCache(OlapRegularCube cube)
	{
		// When caching is off nothing is added to the map, so the clear handlers iterate over an
		// empty collection.
		if(!isNonEmptyCacheAvailable()) {
			return null;
		}

		// computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, so
		// concurrent callers for the same non-empty cube all receive the same cache.
		return nonEmptyCaches.computeIfAbsent(cube.getNonEmptyCube(), key -> new OlapCubeNonEmptyCache(nonEmptyCacheManager, nonEmptyCachePolicy, key));
	}

	@Override
	public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers)
	{
		// Nothing to clear here
	}

	@Override
	public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information)
	{
		// Script statements leave the cube caches intact and only reach the behavior-cache hook.
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyCaches();
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaSecurityAllPermissionsRemoved(OlapEngineRequestContext context, OlapSchema schema)
	{
		clearAllNonEmptyBehaviorCaches();
	}

	@Override
	public void onSchemaSecurityPermissionsSwitched(OlapEngineRequestContext context, OlapSchema schema, String roleName, IOlapSchemaPermission newPerms, @Nullable IOlapSchemaPermission prevPerms)
	{
		// The previous permissions may be null, which gives the hook the same argument as the
		// no-argument overload.
		clearAllNonEmptyBehaviorCaches(prevPerms);
	}

	private void clearAllNonEmptyCaches()
	{
		// Iterating a ConcurrentHashMap's values is weakly consistent, so a cache created during
		// this loop may or may not be cleared.
		for(OlapCubeNonEmptyCache cache : nonEmptyCaches.values()) {
			cache.clear();
		}
	}

	private void clearAllNonEmptyBehaviorCaches()
	{
		clearAllNonEmptyBehaviorCaches(null);
	}

	/**
	 * Both overloads end here; the no-argument form passes null.
	 */
	private void clearAllNonEmptyBehaviorCaches(@Nullable IOlapSchemaPermission perms)
	{
		// Nothing to clear
	}
}
