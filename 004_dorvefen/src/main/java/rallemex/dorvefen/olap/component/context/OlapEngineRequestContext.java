package rallemex.dorvefen.olap.component.context;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaDataUpdate;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.olap.service.geocoder.GeoService;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.OlapServerCancelledRequestException;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * One request of a session: its id, the role permissions and locale it runs with, its names
 * context and the per-request MDX settings. Progress and details are reported to the request
 * status manager under the request's client UUID.
 */
public class OlapEngineRequestContext implements IOlapCancellingContext {

	/**
	 * The role permissions, locale and request id are fixed for the life of the context;
	 * impersonate and elevateForBuilder build a new context instead of changing them.
	 */
	private final OlapEngineSessionContext sessionContext;
	private final OlapRequestId requestId;
	private final boolean sessionLess;
	private final OlapRolePermissions currentPermissions;
	private final Locale locale;
	private final OlapRequestNamesContext nameContext;

	/**
	 * Null means the request acts for the user's own tenant, as read by getUserTenant.
	 */
	@Nullable
	private OlapTenant userTenant;
	@Nullable
	private OlapBuilderContext builderContext;
	@Nullable
	private OlapSchemaInformation loadingSchemaInformation;
	@Nullable
	private OlapSchemaIncrLoadInfo incrLoadedInfoPhaseII;
	/**
	 * Starts true and is only ever switched off for this context; nothing here turns it back on.
	 */
	private boolean scriptStatementAppliedActive = true;
	private boolean rebuildMdxResultCacheInfos;
	private boolean forMdxCacheRebuild;
	@Nullable
	private DorveFenSchemaAccessLock schemaAccessLock;

	@Nullable
	private OlapBuilderTableRowReadingTaskExecutor builderLoadReadingExecutor;
	@Nullable
	private OlapBuilderTableRowProcessingTaskExecutor builderLoadProcessingExecutor;

	/**
	 * The MDX request properties below are set together by setupMdxRequestProperties; a null
	 * Integer means the request gave no value.
	 */
	private boolean reportingMF;
	@Nullable
	private List<OlapCellProperty> requestedCellProperties;
	private boolean forTidyEvaluation;
	@Nullable
	private Integer tidyMaxRowCount;
	@Nullable
	private Integer mdxCellCountMax;
	@Nullable
	private Integer mdxTimeoutS;
	@Nullable
	private Integer tidyMaxColumnCount;

	/**
	 * Runs with the permissions of the user's own role and the user's locale; an unknown role
	 * fails the request here with a RuntimeException.
	 */
	public OlapEngineRequestContext(OlapEngineSessionContext sessionContext, OlapRequestId requestId, boolean sessionLess) {
		this(sessionContext, requestId, sessionLess, rolePermissions(sessionContext, sessionContext.getUserRoleName()),
			  sessionContext.getUserLocale());
	}

	private OlapEngineRequestContext(OlapEngineSessionContext sessionContext, OlapRequestId requestId, boolean sessionLess,
												OlapRolePermissions currentPermissions, Locale locale) {
		this.sessionContext = sessionContext;
		this.requestId = requestId;
		this.sessionLess = sessionLess;
		this.currentPermissions = currentPermissions;
		this.locale = locale;
		// Every context gets a fresh names context, so an impersonated or elevated context does
		// not share the names of the one it came from.
		this.nameContext = new OlapRequestNamesContext(null);
	}

	/**
	 * Fails rather than returning null, so every context holds permissions; the message names both
	 * the role and the user.
	 */
	private static OlapRolePermissions rolePermissions(OlapEngineSessionContext sessionContext, String roleName) {
		OlapRolePermissions permissions = sessionContext.getApplicationContext().getAuthorizationService().getRolePermissions(roleName);
		if (permissions == null) {
			throw new RuntimeException("unknown role [" + roleName + "] for user [" + sessionContext.getUserName() + "]");
		}
		return permissions;
	}

	/**
	 * The same request run with the permissions of another role and another locale.
	 */
	public OlapEngineRequestContext impersonate(String roleName, Locale locale) {
		// Only the request id, session and sessionLess flag carry over; tenant override, builder
		// state, executors, MDX properties and lock start unset. The same request id keeps
		// progress and cancelling on the same request status.
		return new OlapEngineRequestContext(sessionContext, requestId, sessionLess, rolePermissions(sessionContext, roleName), locale);
	}

	/**
	 * The same request with the full permissions the builder needs to read and build a schema.
	 */
	public OlapEngineRequestContext elevateForBuilder() {
		// Not copied: builder context, MDX request properties, schema access lock and flags. The
		// executors are shared, not new: shutdownNow through either context stops them for both,
		// but only the releasing context clears its own fields.
		OlapEngineRequestContext elevated = new OlapEngineRequestContext(sessionContext, requestId, sessionLess,
																								 OlapRolePermissions.createElevatedPermissionsForBuilder(), locale);
		elevated.userTenant = userTenant;
		elevated.loadingSchemaInformation = loadingSchemaInformation;
		elevated.builderLoadReadingExecutor = builderLoadReadingExecutor;
		elevated.builderLoadProcessingExecutor = builderLoadProcessingExecutor;
		return elevated;
	}

	public OlapRuntimeContext asRuntimeContext() {
		return OlapRuntimeContext.create(this);
	}

	public OlapEngineSessionContext getSessionContext() {
		return sessionContext;
	}

	public OlapEngineApplicationContext getApplicationContext() {
		return sessionContext.getApplicationContext();
	}

	public OlapEngineComponent getOlapEngineComponent() {
		return getApplicationContext().getOlapEngineComponent();
	}

	public OlapProperties getOlapEngineProperties() {
		return getOlapEngineComponent().getProperties();
	}

	public OlapRequestId getRequestId() {
		return requestId;
	}

	public String getRequestClientUUID() {
		return requestId.getClientUUID();
	}

	public boolean isSessionLess() {
		return sessionLess;
	}

	public OlapPrincipal getUser() {
		return sessionContext.getUser();
	}

	public String getUserName() {
		return sessionContext.getUserName();
	}

	public String getUserRoleName() {
		return currentPermissions.getRoleName();
	}

	/**
	 * The tenant the request acts for (resetUserTenant), else the one of the user; its directories
	 * are the ones of the runtime context.
	 */
	@Nullable
	public OlapTenant getUserTenant() {
		// Can still be null when there is no override and the user has no tenant.
		return userTenant != null ? userTenant : sessionContext.getUserTenant();
	}

	public void resetUserTenant(OlapTenant tenant) {
		this.userTenant = tenant;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * The locale asked for the numbers, else the one of the request.
	 */
	public Locale getLocaleForFormattingNumeric(@Nullable Locale locale) {
		// The parameter shadows the field; only a null argument falls back to the request locale.
		return locale != null ? locale : this.locale;
	}

	public OlapBabylonService getBabylonService() {
		// A new service on every call, bound to this context's locale, so an impersonated context
		// formats in the impersonated locale.
		return new OlapBabylonService(locale);
	}

	public IOlapContextLoggers getLoggers() {
		return sessionContext.getLoggers();
	}

	public OlapRequestNamesContext getNameContext() {
		return nameContext;
	}

	public OlapRolePermissions getCurrentPermissions() {
		return currentPermissions;
	}

	public OlapRoleApplicationPermissions getApplicationPermissions() {
		return currentPermissions.getApplicationPermissions();
	}

	public IOlapSchemasPermission getSchemasPermissions() {
		return currentPermissions.getSchemasPermissions();
	}

	public IOlapSchemaPermission getSchemaPermissions(OlapSchema schema) {
		return getSchemasPermissions().getSchemaPermissions(this, schema, true);
	}

	public M_LocalCluster getCluster() {
		return getApplicationContext().getCluster();
	}

	public boolean isInCluster() {
		return getApplicationContext().getClusterConfiguration().isInCluster();
	}

	public DorveFenRequestStatusManager getRequestStatusManager() {
		return getApplicationContext().getRequestStatusManager();
	}

	public OlapCacheManager getCacheManager() {
		return getApplicationContext().getCacheManager();
	}

	public OlapFileCleaner getFileCleaner() {
		return getOlapEngineComponent().getCleaner();
	}

	public GeoService getGeoService() {
		return getOlapEngineComponent().getGviServiceManager().getGeoService();
	}

	public OlapMdxExecutors getMdxExecutors() {
		return sessionContext.getMdxExecutors();
	}

	public M_BackupManager getOrCreateBackupManager() {
		return getApplicationContext().getBackupManager().getOrCreate(asRuntimeContext());
	}

	public boolean isJavaViewActivated() {
		return getOlapEngineComponent().isJavaViewActivated();
	}

	public boolean isJavaMdxNativesActivated() {
		return getOlapEngineComponent().isJavaMdxNativesActivated();
	}

	// licensing

	private OlapLixContent getLixContent() {
		return getOlapEngineComponent().getLixContent();
	}

	public boolean isMmapFactsLicensed() {
		return getLixContent().isMmapFactsAvailable();
	}

	public boolean isBackupLicensed() {
		return getLixContent().isBackupAvailable();
	}

	public boolean isIncrLoadLicensed() {
		return getLixContent().isIncrLoadAvailable();
	}

	public boolean isPerspectivesLicensed() {
		return getLixContent().isPerspectiveAvailable();
	}

	public boolean isTablePartitioningLicensed() {
		return getLixContent().isTablePartitioningAvailable();
	}

	public boolean isFactsPartitioningLicensed() {
		return getLixContent().isFactsPartitioningAvailable();
	}

	public boolean isAllDataSourcesLicensed() {
		return getLixContent().isAllDataSourcesAvailable();
	}

	// cancelling

	@Override
	public boolean isCancelling() {
		// The state is looked up by client UUID on every call, so impersonated and elevated copies
		// of the request see the same cancellation.
		return getRequestStatusManager().isRequestCancelling(getRequestClientUUID());
	}

	@Override
	public void assertNotCancelling(String message) {
		if (isCancelling()) {
			throw new OlapServerCancelledRequestException(message);
		}
	}

	/**
	 * The timeout given with the request, 0 (none) otherwise.
	 */
	public int getLoadTimeoutS() {
		// Reads the same field as getMdxTimeoutS, unboxed: null gives 0, 30 gives 30.
		return mdxTimeoutS != null ? mdxTimeoutS : 0;
	}

	public void onRequestDone() {
		// Shuts down and drops the builder executors; once released, a second call finds null
		// fields and does nothing.
		releaseBuilderLoadExecutors(false);
	}

	// request details and progress

	public void onDetailAdded(String name, String value) {
		getRequestStatusManager().onRequestDetailAdded(getRequestClientUUID(), name, value);
	}

	public void onMdxDetailAdded(String name, String schema, String mdx) {
		// For example schema "Sales" and mdx "SELECT ..." give the detail value "[Sales] SELECT
		// ...".
		onDetailAdded(name, "[" + schema + "] " + mdx);
	}

	public void onSqlDetailAdded(String name, String schema, String dataSource, String sql) {
		// For example schema "Sales" and data source "ds1" give "[Sales] [ds1] SELECT ...".
		onDetailAdded(name, "[" + schema + "] [" + dataSource + "] " + sql);
	}

	/**
	 * The params are passed positionally under the tag; the table events below fix their order, so
	 * changing it changes what the status manager receives.
	 */
	public void onProgressEvent(String messageTag, Serializable... params) {
		getRequestStatusManager().onRequestProgress(getRequestClientUUID(), messageTag, params);
	}

	public void onProgressPhase(String messageTag, Serializable... params) {
		getRequestStatusManager().onRequestProgressPhase(getRequestClientUUID(), messageTag, params);
	}

	public void onTableReadStarted(boolean incrLoad, String table, int rowBatch, Date started) {
		onProgressEvent("tableReadStarted", incrLoad, table, rowBatch, started);
	}

	public void onTableReadCompleted(boolean incrLoad, String table, Date completed, long rowCount) {
		onProgressEvent("tableReadCompleted", incrLoad, table, completed, rowCount);
	}

	public void onTableProcessingCompleted(boolean incrLoad, String table, Date completed) {
		onProgressEvent("tableProcessingCompleted", incrLoad, table, completed);
	}

	public void onTablePartitionReadStarted(boolean incrLoad, String table, String partition, Date started) {
		onProgressEvent("tablePartitionReadStarted", incrLoad, table, partition, started);
	}

	public void onTablePartitionReadProgress(boolean incrLoad, String table, String partition, Date started, long rowCount,
														  int speed, int queuedTaskCount, long queueTaskSize) {
		onProgressEvent("tablePartitionReadProgress", incrLoad, table, partition, started, rowCount, speed, queuedTaskCount, queueTaskSize);
	}

	public void onTablePartitionReadCompleted(boolean incrLoad, String table, String partition, Date completed, long rowCount) {
		onProgressEvent("tablePartitionReadCompleted", incrLoad, table, partition, completed, rowCount);
	}

	public void onTablePartitionProcessingCompleted(boolean incrLoad, String table, String partition, Date completed) {
		onProgressEvent("tablePartitionProcessingCompleted", incrLoad, table, partition, completed);
	}

	// builder

	@Nullable
	public OlapBuilderContext getBuilderContext() {
		return builderContext;
	}

	@Nullable
	public OlapBuilderContext getBuilderContext_() {
		return builderContext;
	}

	public void setBuilderContext(@Nullable OlapBuilderContext builderContext) {
		this.builderContext = builderContext;
	}

	@Nullable
	public OlapSchemaInformation getLoadingSchemaInformation() {
		return loadingSchemaInformation;
	}

	public void setLoadingSchemaInformation(@Nullable OlapSchemaInformation loadingSchemaInformation) {
		this.loadingSchemaInformation = loadingSchemaInformation;
	}

	public void __setIncrLoadedInfoPhaseII(OlapSchemaIncrLoadInfo incrLoadedInfo) {
		this.incrLoadedInfoPhaseII = incrLoadedInfo;
	}

	public void deactivateScriptStatementApplied() {
		this.scriptStatementAppliedActive = false;
	}

	public boolean isScriptStatementAppliedActive() {
		return scriptStatementAppliedActive;
	}

	/**
	 * The builder executors of the request; table browsing reads and processes in the request
	 * thread.
	 */
	public void setupBuilderLoadExecutors(boolean forTableBrowsing) {
		OlapProperties properties = getOlapEngineProperties();
		OlapLixContent lix = getLixContent();
		// Reading and processing run asynchronously only when the licence allows it and the load
		// is not for table browsing; each executor is decided on its own licence flag.
		this.builderLoadReadingExecutor = new OlapBuilderTableRowReadingTaskExecutor(!forTableBrowsing && lix.isAsyncLoadReadAvailable(), properties);
		this.builderLoadProcessingExecutor = new OlapBuilderTableRowProcessingTaskExecutor(!forTableBrowsing && lix.isAsyncLoadProcAvailable(), properties);
	}

	public void releaseBuilderLoadExecutors(boolean forTableBrowsing) {
		if (builderLoadReadingExecutor != null) {
			// The fields are cleared after shutdown so the getters below fail fast instead of
			// handing out a stopped executor.
			builderLoadReadingExecutor.shutdownNow();
			builderLoadReadingExecutor = null;
		}
		if (builderLoadProcessingExecutor != null) {
			builderLoadProcessingExecutor.shutdownNow();
			builderLoadProcessingExecutor = null;
		}
	}

	public OlapBuilderTableRowReadingTaskExecutor getBuilderLoadReadingExecutor() {
		// Fails when setupBuilderLoadExecutors was not called or the executors were released;
		// getBuilderLoadProcessingExecutorX is the variant that returns null instead.
		if (builderLoadReadingExecutor == null) {
			throw new RuntimeException("internal error : builder reading executor not setup");
		}
		return builderLoadReadingExecutor;
	}

	public OlapBuilderTableRowProcessingTaskExecutor getBuilderLoadProcessingExecutor() {
		if (builderLoadProcessingExecutor == null) {
			throw new RuntimeException("internal error : builder processing executor not setup");
		}
		return builderLoadProcessingExecutor;
	}

	@Nullable
	public OlapBuilderTableRowProcessingTaskExecutor getBuilderLoadProcessingExecutorX() {
		return builderLoadProcessingExecutor;
	}

	// schemas

	@Nullable
	public OlapSchemaDataUpdate getSchemaNullableLastDataUpdate(String schema) {
		return getOlapEngineComponent().getSchemaNullableLastDataUpdate(this, schema);
	}

	public long getSchemaLastDataUpdatedTime(String schema) {
		return getOlapEngineComponent().getSchemaLastDataUpdatedTime(this, schema);
	}

	@Nullable
	public OlapSchemaStats refreshSchemaStatistics(String schema) {
		return getOlapEngineComponent().refreshSchemaStatistics(this, schema);
	}

	// MDX result cache

	/**
	 * Results computed with on-the-fly role permissions are not shared through the result cache.
	 */
	public boolean canUseResultCache(OlapSchema schema) {
		return !currentPermissions.isOnTheFly();
	}

	@Nullable
	public OlapResultCache getOrCreateResultCacheForAlerts(OlapSchema schema) {
		// The key combines schema, role name, locale and schema permissions: two requests share a
		// cache only when all four match, so an impersonated context gets its own cache.
		return getCacheManager().getOrCreateResultCacheForAlerts(this, new OlapResultCacheKey(schema, getUserRoleName(), getLocale(), getSchemaPermissions(schema)));
	}

	@Nullable
	public OlapResultCache getOrCreateResultCache(IOlapProtocol protocol, OlapSchema schema) {
		return getCacheManager().getOrCreateResultCache(this, protocol, new OlapResultCacheKey(schema, getUserRoleName(), getLocale(), getSchemaPermissions(schema)));
	}

	@Nullable
	public OlapResultCache getOrCreateResultCacheForRDataSources(IOlapProtocol protocol, OlapSchema schema) {
		// Null when the cache is off for these data sources; getOrCreateResultCache may also
		// return null, so callers must handle null either way.
		if (!getCacheManager().isResultCacheEnabledForRDataSources()) {
			return null;
		}
		return getOrCreateResultCache(protocol, schema);
	}

	/**
	 * While the MDX results are to be computed again (see below), what is needed to run each removed
	 * result again is kept by the cache manager until the MDX result cache post-processing of the
	 * schema runs it.
	 */
	public void onMdxResultCacheRemoved(OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey storeKey) {
		// Does nothing until setupRebuildMdxResultCacheInfos was called; that flag is never
		// cleared within this context.
		if (rebuildMdxResultCacheInfos) {
			getCacheManager().addMdxResultCacheInfoToRebuild(storeKey.asMdxResultCacheInfo(cacheKey));
		}
	}

	/**
	 * Once data has been added (incremental load), the MDX results cached for the schema are to
	 * be computed again.
	 */
	public void setupRebuildMdxResultCacheInfos() {
		this.rebuildMdxResultCacheInfos = true;
	}

	public void setForMdxCacheRebuild(boolean forMdxCacheRebuild) {
		this.forMdxCacheRebuild = forMdxCacheRebuild;
	}

	public boolean isForMdxCacheRebuild() {
		return forMdxCacheRebuild;
	}

	public void setSchemaAccessLock(DorveFenSchemaAccessLock schemaAccessLock) {
		this.schemaAccessLock = schemaAccessLock;
	}

	public void clearAccessReadWriteLock(DorveFenSchemaAccessLock schemaAccessLock) {
		// Compared by identity: releasing an older lock leaves a newer one that has replaced it in
		// place.
		if (this.schemaAccessLock == schemaAccessLock) {
			this.schemaAccessLock = null;
		}
	}

	@Nullable
	public DorveFenSchemaAccessLock getSchemaAccessLock() {
		return schemaAccessLock;
	}

	/**
	 * The cube of the schema visible to this request's role; an unknown name is an error at the location.
	 */
	public OlapCube getExistingCubeByName(OlapNameContext nameContext, OlapInstrLocationRange locationRange, OlapSchema schema, String cubeName) {
		final OlapCube cube = schema.lookupCubeByName(getSchemaPermissions(schema), nameContext, cubeName);
		if (cube == null) {
			throw new OlapEvaluationException(locationRange, OlapErrorCode.CUBE_UNKNOWN, cubeName);
		}
		return cube;
	}

	// MDX request properties

	public void setupMdxRequestProperties(boolean reportingMF,
													  @Nullable List<OlapCellProperty> requestedCellProperties,
													  boolean forTidyEvaluation,
													  @Nullable Integer tidyMaxRowCount,
													  @Nullable Integer mdxCellCountMax,
													  @Nullable Integer mdxTimeoutS,
													  @Nullable Integer tidyMaxColumnCount) {
		// Replaces all seven values at once, nulls included; mdxTimeoutS also drives
		// getLoadTimeoutS.
		this.reportingMF = reportingMF;
		this.requestedCellProperties = requestedCellProperties;
		this.forTidyEvaluation = forTidyEvaluation;
		this.tidyMaxRowCount = tidyMaxRowCount;
		this.mdxCellCountMax = mdxCellCountMax;
		this.mdxTimeoutS = mdxTimeoutS;
		this.tidyMaxColumnCount = tidyMaxColumnCount;
	}

	public boolean isReportingMF() {
		return reportingMF;
	}

	@Nullable
	public List<OlapCellProperty> getRequestedCellProperties() {
		return requestedCellProperties;
	}

	public boolean isForTidyEvaluation() {
		return forTidyEvaluation;
	}

	@Nullable
	public Integer getTidyMaxRowCount() {
		return tidyMaxRowCount;
	}

	@Nullable
	public Integer getMdxCellCountMax() {
		return mdxCellCountMax;
	}

	@Nullable
	public Integer getMdxTimeoutS() {
		return mdxTimeoutS;
	}
}
