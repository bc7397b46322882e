package rallemex.dorvefen.olap.component.schemas;

import rallemex.common.collection.CdTruncatedList;
import rallemex.common.exception.CdError;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.common.OlapListenerList;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapCubeInfo;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaDataUpdate;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationEx;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas of one tenant: the loaded ones, the ones being loaded, and the listeners told of
 * their life. Every change of the loaded schemas gives a new uuid.
 */
public class OlapEngineSchemaManager {

	@Nullable
	private final OlapTenant tenant;
	@Nullable
	private final OlapListenerList globalListeners;
	private final OlapFileCleaner cleaner;

	/**
	 * Bumped on load, merge, incremental load, unload and partition changes. Write-back and script
	 * statements leave it unchanged.
	 */
	private final AtomicLong uuid = new AtomicLong(0);

	/**
	 * All three maps are keyed by schema name.
	 */
	private final Map<String, OlapSchema> loadedSchemas = new ConcurrentHashMap<>();
	private final Map<String, OlapSchemaInformation> loadingSchemas = new ConcurrentHashMap<>();
	/**
	 * A load lock stays here after its load ends, so every load of a name uses the same lock.
	 */
	private final Map<String, ReentrantLock> loadingLocks = new ConcurrentHashMap<>();

	/**
	 * Copy-on-write, so listeners can be added while an event is being fired.
	 */
	private final List<IOlapEngineSchemaLifeCycleListener> listeners = new CopyOnWriteArrayList<>();
	private final List<IOlapEngineSchemaDataUpdatedListener> dataUpdatedListeners = new CopyOnWriteArrayList<>();

	public OlapEngineSchemaManager(@Nullable OlapTenant tenant, @Nullable OlapListenerList globalListeners, OlapFileCleaner cleaner) {
		this.tenant = tenant;
		this.globalListeners = globalListeners;
		this.cleaner = cleaner;
	}

	public long getUuid() {
		return uuid.get();
	}

	private void onSchemasChanged() {
		uuid.incrementAndGet();
	}

	// listeners

	public void addSchemaLifeCycleListener(IOlapEngineSchemaLifeCycleListener listener) {
		listeners.add(listener);
	}

	public void addSchemaDataUpdatedListener(IOlapEngineSchemaDataUpdatedListener listener) {
		dataUpdatedListeners.add(listener);
	}

	public void removeSchemaDataUpdatedListener(IOlapEngineSchemaDataUpdatedListener listener) {
		dataUpdatedListeners.remove(listener);
	}

	/**
	 * The global (structural) listeners first, then the ones of this tenant; a listener failure is
	 * logged and does not stop the others.
	 */
	private void fire(Consumer<IOlapEngineSchemaLifeCycleListener> event) {
		List<IOlapEngineSchemaLifeCycleListener> all = new ArrayList<>();
		if (globalListeners != null) {
			Collections.addAll(all, globalListeners.getListeners(IOlapEngineSchemaLifeCycleListener.class));
		}
		for (IOlapEngineSchemaLifeCycleListener listener : listeners) {
			// A listener that is both global and of this tenant is told only once.
			if (!all.contains(listener)) {
				all.add(listener);
			}
		}
		// Only RuntimeException is caught. An Error reaches the caller after the earlier listeners
		// have been told.
		for (IOlapEngineSchemaLifeCycleListener listener : all) {
			try {
				event.accept(listener);
			} catch (RuntimeException ex) {
				OlapLoggers.SCHEMA.error("[schema] life-cycle listener error", ex);
			}
		}
	}

	private void fireDataUpdated(OlapSchema schema) {
		for (IOlapEngineSchemaDataUpdatedListener listener : dataUpdatedListeners) {
			try {
				listener.onSchemaDataUpdated(schema.getName());
			} catch (RuntimeException ex) {
				OlapLoggers.SCHEMA.error("[schema] data-updated listener error", ex);
			}
		}
	}

	// authorized access

	private boolean isAuthorized(OlapRoleApplicationPermissions applicationPermissions, IOlapSchemasPermission permissions, OlapSchema schema) {
		return permissions.isSchemaAuthorized(applicationPermissions, schema);
	}

	@Nullable
	private OlapSchema getAuthorized(OlapRoleApplicationPermissions applicationPermissions, IOlapSchemasPermission permissions, String name) {
		// A schema that is still loading is never returned, only loaded ones.
		OlapSchema schema = loadedSchemas.get(name);
		return schema != null && isAuthorized(applicationPermissions, permissions, schema) ? schema : null;
	}

	private List<OlapSchema> getSortedLoadedSchemas() {
		List<OlapSchema> schemas = new ArrayList<>(loadedSchemas.values());
		// Sorted by name, case ignored, so every listing comes in the same order.
		schemas.sort((s1, s2) -> s1.getName().compareToIgnoreCase(s2.getName()));
		return schemas;
	}

	@Nullable
	public OlapSchemaFunctionRepositorySnapshot getAuthorizedSchemaFunctionRepositorySnapshot(OlapRoleApplicationPermissions applicationPermissions,
																														  IOlapSchemasPermission permissions,
																														  String name) {
		OlapSchema schema = getAuthorized(applicationPermissions, permissions, name);
		return schema != null ? schema.getFunctionRepositorySnapshot() : null;
	}

	public boolean hasAuthorizedSchema(OlapRoleApplicationPermissions applicationPermissions, IOlapSchemasPermission permissions, String name) {
		return getAuthorized(applicationPermissions, permissions, name) != null;
	}

	public boolean hasAuthorizedSchemaWithIncrementalActive(OlapRoleApplicationPermissions applicationPermissions,
																			  IOlapSchemasPermission permissions,
																			  String name) {
		OlapSchema schema = getAuthorized(applicationPermissions, permissions, name);
		return schema != null && schema.isIncrLoadActive();
	}

	private OlapSchemaInfo createSchemaInfo(Locale locale, OlapNameContext nameContext, OlapEngineRequestContext context,
														 IOlapSchemasPermission permissions, OlapSchema schema) {
		// Only the cubes allowed by these schema permissions are listed.
		IOlapSchemaPermission schemaPermissions = permissions.getSchemaPermissions(context, schema, true);
		List<OlapCubeInfo> cubes = new ArrayList<>();
		for (OlapCube cube : schema.getCubes(schemaPermissions)) {
			cubes.add(new OlapCubeInfo(cube.getName(nameContext), cube.getCaption(locale, nameContext)));
		}
		return new OlapSchemaInfo(schema.getName(), cubes);
	}

	@Nullable
	public OlapSchemaInfo getAuthorizedSchemaInfo(OlapEngineRequestContext context,
																 OlapRoleApplicationPermissions applicationPermissions,
																 IOlapSchemasPermission permissions,
																 String name) {
		OlapSchema schema = getAuthorized(applicationPermissions, permissions, name);
		return schema != null ? createSchemaInfo(context.getLocale(), context.getNameContext(), context, permissions, schema) : null;
	}

	public List<OlapSchemaInfo> getAuthorizedSchemaInfos(Locale locale,
																		  OlapNameContext nameContext,
																		  OlapEngineRequestContext context,
																		  OlapRoleApplicationPermissions applicationPermissions,
																		  IOlapSchemasPermission permissions) {
		List<OlapSchemaInfo> infos = new ArrayList<>();
		for (OlapSchema schema : getSortedLoadedSchemas()) {
			if (isAuthorized(applicationPermissions, permissions, schema)) {
				infos.add(createSchemaInfo(locale, nameContext, context, permissions, schema));
			}
		}
		return infos;
	}

	public List<String> getAllAuthorizedSchemaNames(OlapRoleApplicationPermissions applicationPermissions, IOlapSchemasPermission permissions) {
		List<String> names = new ArrayList<>();
		for (OlapSchema schema : getSortedLoadedSchemas()) {
			if (isAuthorized(applicationPermissions, permissions, schema)) {
				names.add(schema.getName());
			}
		}
		return names;
	}

	/**
	 * At most limit names (no limit when not positive) containing the query, case ignored.
	 */
	public CdTruncatedList<String> getAllAuthorizedSchemaNames(OlapRoleApplicationPermissions applicationPermissions,
																				  IOlapSchemasPermission permissions,
																				  int limit,
																				  @Nullable String query) {
		// Locale.ROOT keeps the case folding the same whatever the default locale is.
		String lowerQuery = query != null ? query.toLowerCase(Locale.ROOT) : null;
		CdTruncatedList<String> names = new CdTruncatedList<>();
		for (String name : getAllAuthorizedSchemaNames(applicationPermissions, permissions)) {
			if (lowerQuery != null && !name.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
				continue;
			}
			// Checked before adding, so truncated is set only when a further match exists. With
			// limit 2 and three matches, two names come back truncated. With exactly two matches,
			// truncated stays false.
			if (limit > 0 && names.size() >= limit) {
				names.setTruncated(true);
				break;
			}
			names.add(name);
		}
		return names;
	}

	public List<OlapSchema> getAllAuthorizedSchemas(OlapEngineRequestContext requestContext, DorveFenSchemaAccessLockMode mode) {
		OlapRoleApplicationPermissions applicationPermissions = requestContext.getApplicationPermissions();
		IOlapSchemasPermission permissions = requestContext.getSchemasPermissions();
		List<OlapSchema> schemas = new ArrayList<>();
		for (OlapSchema schema : getSortedLoadedSchemas()) {
			if (isAuthorized(applicationPermissions, permissions, schema)) {
				schemas.add(schema);
			}
		}
		return schemas;
	}

	/**
	 * The request's own schema permissions are used when none are given.
	 */
	@Nullable
	public OlapSchema getAuthorizedSchema(OlapEngineRequestContext requestContext,
													  @Nullable IOlapSchemasPermission permissions,
													  DorveFenSchemaAccessLockMode mode,
													  String name) {
		IOlapSchemasPermission actualPermissions = permissions != null ? permissions : requestContext.getSchemasPermissions();
		return getAuthorized(requestContext.getApplicationPermissions(), actualPermissions, name);
	}

	// loaded schemas

	@Nullable
	private OlapSchema getLoadedSchema(File schemaFactoryFile) {
		// Linear scan, comparing factory files by path. Schemas without information are skipped.
		for (OlapSchema schema : loadedSchemas.values()) {
			OlapSchemaInformation information = schema.getInformation();
			if (information != null && schemaFactoryFile.equals(information.getFactoryFile())) {
				return schema;
			}
		}
		return null;
	}

	@Nullable
	public String getLoadedSchemaName(File schemaFactoryFile) {
		OlapSchema schema = getLoadedSchema(schemaFactoryFile);
		return schema != null ? schema.getName() : null;
	}

	@Nullable
	public IOlapBuilderSchemaDefFactory getLoadedSchemaFactory(String name) {
		OlapSchema schema = loadedSchemas.get(name);
		return schema != null ? schema.getDefinitionFactory() : null;
	}

	public boolean isSchemaLoaded(String name) {
		return loadedSchemas.containsKey(name);
	}

	public boolean isSchemaLoaded(File schemaFactoryFile) {
		return getLoadedSchema(schemaFactoryFile) != null;
	}

	public int getLoadedSchemaCount() {
		return loadedSchemas.size();
	}

	/**
	 * The RAM used by the loaded schemas (MB), as known by their latest statistics.
	 */
	public double getLoadedSchemaMemory() {
		// Summed as a long before converting, so many large schemas do not lose precision.
		long bytes = 0;
		for (OlapSchema schema : loadedSchemas.values()) {
			bytes += schema.getStats().getTotalRamSize();
		}
		// E.g. 3145728 bytes gives 3.0.
		return bytes / (1024.0 * 1024.0);
	}

	@Nullable
	public OlapSchemaStats getLoadedSchemaStatistics(String name) {
		OlapSchema schema = loadedSchemas.get(name);
		return schema != null ? schema.getStats() : null;
	}

	@Nullable
	public OlapSchemaStats refreshSchemaStatistics(OlapEngineRequestContext requestContext, String name) {
		OlapSchema schema = getAuthorizedSchema(requestContext, null, DorveFenSchemaAccessLockMode.READ, name);
		return schema != null ? schema.refreshStats() : null;
	}

	public List<OlapSchemaPartitionInformation> listSchemaPartitions(OlapEngineRequestContext requestContext, String name) {
		OlapSchema schema = getAuthorizedSchema(requestContext, null, DorveFenSchemaAccessLockMode.READ, name);
		return schema != null ? schema.listPartitions() : Collections.emptyList();
	}

	public void dumpSchemaIndex(OlapEngineRequestContext requestContext, String name) {
		OlapSchema schema = getAuthorizedSchema(requestContext, null, DorveFenSchemaAccessLockMode.READ, name);
		if (schema != null) {
			schema.dumpFactsIndex(requestContext);
		}
	}

	public List<OlapSchemaInformationEx> listSchemaEx() {
		return listSchema(null);
	}

	/**
	 * The loaded and the loading schemas, all of them or the one of that name.
	 */
	public List<OlapSchemaInformationEx> listSchema(@Nullable String name) {
		List<OlapSchemaInformationEx> infos = new ArrayList<>();
		for (OlapSchemaInformation information : getAllLoadedSchemaInformation(name)) {
			infos.add(new OlapSchemaInformationEx(OlapSchemaInformationEx.Status.LOADED, information));
		}
		// Loading entries come after the loaded ones. A schema being reloaded appears twice, once
		// with each status.
		for (OlapSchemaInformation information : loadingSchemas.values()) {
			if (name == null || name.equals(information.getName())) {
				infos.add(new OlapSchemaInformationEx(OlapSchemaInformationEx.Status.LOADING, information));
			}
		}
		return infos;
	}

	public List<OlapSchemaInformation> getAllLoadedSchemaInformation(@Nullable String name) {
		List<OlapSchemaInformation> infos = new ArrayList<>();
		for (OlapSchema schema : getSortedLoadedSchemas()) {
			if (name == null || name.equals(schema.getName())) {
				infos.add(schema.getInformation());
			}
		}
		return infos;
	}

	/**
	 * The schemas being loaded; the ones being restored from a backup are left out when asked.
	 */
	public List<OlapSchemaInformation> getAllLoadingSchemaInformation(boolean ignoredRestoring) {
		List<OlapSchemaInformation> infos = new ArrayList<>();
		for (OlapSchemaInformation information : loadingSchemas.values()) {
			// A non-null restored backup timestamp marks a restore from a backup.
			if (ignoredRestoring && information.getRestoredBackupTimestamp() != null) {
				continue;
			}
			infos.add(information);
		}
		return infos;
	}

	@Nullable
	public OlapSchemaInformation getLoadedSchemaInformation(String name) {
		OlapSchema schema = loadedSchemas.get(name);
		return schema != null ? schema.getInformation() : null;
	}

	@Nullable
	public OlapSchemaInformation getLoadedSchemaInformation(File schemaFactoryFile) {
		OlapSchema schema = getLoadedSchema(schemaFactoryFile);
		return schema != null ? schema.getInformation() : null;
	}

	@Nullable
	public OlapSchemaInformation getLoadingSchemaInformation(String name) {
		return loadingSchemas.get(name);
	}

	@Nullable
	public OlapSchemaInformation getLoadingSchemaInformation(File schemaFactoryFile) {
		for (OlapSchemaInformation information : loadingSchemas.values()) {
			if (schemaFactoryFile.equals(information.getFactoryFile())) {
				return information;
			}
		}
		return null;
	}

	public OlapSchemaInformationForTests getLoadingSchemaInformationForTests(String name) {
		OlapSchema schema = loadedSchemas.get(name);
		// Throws rather than returning null when the schema is not loaded.
		if (schema == null) {
			throw new RuntimeException("missing loaded schema [" + name + "]");
		}
		return schema.getInformationForPerformanceTests();
	}

	public Map<String, List<? extends CdError>> getLoadedSchemaPermsErrors(String name) {
		OlapSchema schema = loadedSchemas.get(name);
		return schema != null ? schema.getPermsErrors() : Collections.emptyMap();
	}

	@Nullable
	public String getOfflineSnapshot(File schemaFactoryFile) {
		OlapSchema schema = getLoadedSchema(schemaFactoryFile);
		return schema != null ? schema.getOfflineSnapshot() : null;
	}

	public boolean isSchemaLoading(String name) {
		return loadingSchemas.containsKey(name);
	}

	public boolean isSchemaLoading(File schemaFactoryFile) {
		return getLoadingSchemaInformation(schemaFactoryFile) != null;
	}

	/**
	 * The request that loaded the schema.
	 */
	@Nullable
	public String getSchemaLoadRequestUuid(String name) {
		OlapSchemaInformation information = getLoadedSchemaInformation(name);
		return information != null ? information.getRequestUuid() : null;
	}

	/**
	 * The request that is loading the schema.
	 */
	@Nullable
	public String getSchemaLoadingRequestUuid(String name) {
		OlapSchemaInformation information = loadingSchemas.get(name);
		return information != null ? information.getRequestUuid() : null;
	}

	@Nullable
	public OlapSchemaDataUpdate getSchemaNullableLastDataUpdate(OlapEngineRequestContext requestContext, String name) {
		OlapSchema schema = getAuthorizedSchema(requestContext, null, DorveFenSchemaAccessLockMode.READ, name);
		if (schema == null) {
			return null;
		}
		Date lastDataUpdate = schema.getNullableLastDataUpdatedTime();
		Date lastRefresh = schema.getNullableLastRefreshTime();
		// Null only when neither time is known. A missing one is -1 in the result.
		if (lastDataUpdate == null && lastRefresh == null) {
			return null;
		}
		return new OlapSchemaDataUpdate(lastDataUpdate != null ? lastDataUpdate.getTime() : -1L,
												  lastRefresh != null ? lastRefresh.getTime() : -1L);
	}

	/**
	 * -1 when the schema is not available to the request.
	 */
	public long getSchemaLastDataUpdatedTime(OlapEngineRequestContext requestContext, String name) {
		OlapSchema schema = getAuthorizedSchema(requestContext, null, DorveFenSchemaAccessLockMode.READ, name);
		return schema != null ? schema.getLastDataUpdatedTimeX() : -1L;
	}

	// life cycle

	/**
	 * Waits for any other load of the same schema to be done, then marks the schema as loading.
	 */
	public OlapSchemaLoadingLock onSchemaLoadingStarted(OlapEngineRequestContext requestContext, OlapSchemaInformation schemaInformation) {
		String name = schemaInformation.getName();
		// Fair lock, so waiting loads of the same name proceed in arrival order. lock() blocks
		// without a timeout.
		ReentrantLock lock = loadingLocks.computeIfAbsent(name, n -> new ReentrantLock(true));
		lock.lock();
		// Put only once the lock is held, so the entry always belongs to the current load.
		loadingSchemas.put(name, schemaInformation);
		return new OlapSchemaLoadingLock(schemaInformation, lock);
	}

	/**
	 * False when the lock was not the one of the schema's current load.
	 */
	public boolean onSchemaLoadingDone(OlapEngineRequestContext requestContext, OlapSchemaLoadingLock lock) {
		// The two-argument remove deletes the entry only if it is still this load's information.
		boolean removed = loadingSchemas.remove(lock.getSchemaName(), lock.getSchemaInformation());
		ReentrantLock actualLock = lock.getLock();
		// The lock is released only by the thread holding it, so this must run on the thread that
		// started the load.
		if (actualLock.isHeldByCurrentThread()) {
			actualLock.unlock();
		}
		return removed;
	}

	public void loadSchemaStartedPhaseI(OlapEngineRequestContext requestContext, OlapSchema schema, String command) {
		fire(listener -> listener.onSchemaStartedPhaseI(requestContext, schema, command));
	}

	public void loadSchemaStartedPhaseII(OlapEngineRequestContext requestContext, OlapSchema schema, String command) {
		fire(listener -> listener.onSchemaStartedPhaseII(requestContext, schema, command));
	}

	/**
	 * A newly loaded schema replaces the one of the same name, which is unloaded.
	 */
	public void addSchema(OlapEngineRequestContext requestContext, OlapSchema schema) {
		// Put first, then unload the previous schema, so a lookup never finds the name missing
		// during a reload.
		OlapSchema previous = loadedSchemas.put(schema.getName(), schema);
		onSchemasChanged();
		// The same instance added again is not unloaded.
		if (previous != null && previous != schema) {
			onUnloaded(requestContext, previous);
		}
		OlapLoggers.SCHEMA.info("[schema] schema [" + schema.getName() + "] loaded" + (tenant != null ? " (tenant " + tenant.getName() + ")" : ""));
		// Listeners hear the unload of the replaced schema before the load of the new one.
		fire(listener -> listener.onSchemaLoaded(requestContext, schema));
		fireDataUpdated(schema);
	}

	/**
	 * The loaded schema is merged into the host schema; on error the host is told, and the error
	 * goes on.
	 */
	public void mergeSchema(OlapEngineRequestContext requestContext, OlapSchema hostSchema, OlapSchema loadedSchema) {
		// Validated both before and after the merge. A runtime failure in any of the three steps
		// reports a merge error.
		try {
			hostSchema.validateForMergeWithSchema(loadedSchema);
			hostSchema.mergeWithSchema(loadedSchema);
			hostSchema.validateForMergedSchema(loadedSchema);
		} catch (RuntimeException ex) {
			hostSchema.onSchemaMergedOnError();
			fire(listener -> listener.onSchemaMergedOnError(requestContext, hostSchema));
			// Rethrown unchanged. On error the uuid is not bumped and no data-updated event is
			// sent.
			throw ex;
		}
		hostSchema.onSchemaMerged();
		onSchemasChanged();
		fire(listener -> listener.onSchemaMerged(requestContext, hostSchema));
		fireDataUpdated(hostSchema);
	}

	public void writeBackCommitted(OlapEngineRequestContext requestContext, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
		schema.onWriteBackCommitted();
		fire(listener -> listener.onSchemaWriteBackCommitted(requestContext, schema, factManagers));
		fireDataUpdated(schema);
	}

	public void incrLoadSchema(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
		schema.onSchemaIncrLoaded(requestContext, incrLoadInfo);
		onSchemasChanged();
		fire(listener -> listener.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo));
		fireDataUpdated(schema);
	}

	public void incrLoadSchemaOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
		schema.onSchemaIncrLoadedOnError();
		fire(listener -> listener.onSchemaIncrLoadedOnError(requestContext, schema));
	}

	public void loadSchemaOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
		fire(listener -> listener.onSchemaLoadedOnError(requestContext, schema));
	}

	/**
	 * The resources of the schema that could not be built are released.
	 */
	public void loadSchemaOnErrorCleanup(OlapEngineRequestContext requestContext, OlapSchema schema) {
		schema.onBuildError(cleaner);
		fire(listener -> listener.onSchemaLoadedOnErrorCleanup(requestContext, schema));
	}

	public void loadSchemaDone(OlapEngineRequestContext requestContext, OlapSchema schema) {
		fire(listener -> listener.onSchemaLoadedDone(requestContext, schema));
	}

	/**
	 * Not told for the requests that do not apply their script statements themselves (builder).
	 */
	public void scriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
		// When inactive, the schema itself is not updated either.
		if (!requestContext.isScriptStatementAppliedActive()) {
			return;
		}
		schema.onScriptStatementApplied(information);
		fire(listener -> listener.onSchemaScriptStatementApplied(requestContext, schema, information));
	}

	public boolean unloadSchema(OlapEngineRequestContext requestContext, String name) {
		// Removed before cleanup, so no new lookup finds the schema while its resources are being
		// released.
		OlapSchema schema = loadedSchemas.remove(name);
		if (schema == null) {
			return false;
		}
		onSchemasChanged();
		onUnloaded(requestContext, schema);
		return true;
	}

	private void onUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
		// Resources are released before the listeners are told.
		schema.onSchemaUnloaded(cleaner);
		OlapLoggers.SCHEMA.info("[schema] schema [" + schema.getName() + "] unloaded");
		fire(listener -> listener.onSchemaUnloaded(requestContext, schema));
	}

	public void unloadPartitions(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		schema.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
		onSchemasChanged();
		fire(listener -> listener.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo));
		fireDataUpdated(schema);
	}

	public void loadPartitions(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		schema.onSchemaPartitionsLoaded(loadPartitionsInfo);
		onSchemasChanged();
		fire(listener -> listener.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo));
		fireDataUpdated(schema);
	}

	public void loadPartitionsError(OlapEngineRequestContext requestContext, OlapSchema schema) {
		schema.onSchemaPartitionsLoadError();
		fire(listener -> listener.onSchemaPartitionsLoadError(requestContext, schema));
	}

	public void upgradeToRealTime() {
		for (OlapSchema schema : loadedSchemas.values()) {
			schema.upgradeToRealTime();
		}
	}

	/**
	 * The deleted role permissions are removed from every loaded schema.
	 */
	public void onSchemasPermissionsDeleted(List<IOlapSchemasPermission> schemasPermissions) {
		for (OlapSchema schema : loadedSchemas.values()) {
			schema.removePermissions(schemasPermissions);
		}
	}
}
