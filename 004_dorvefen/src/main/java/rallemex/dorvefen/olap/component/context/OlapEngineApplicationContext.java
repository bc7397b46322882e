package rallemex.dorvefen.olap.component.context;

import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.housekeeper.M_HouseKeeper;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.context.IOlapEngineApplicationContext;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.tenants.OlapTenantManager;

import java.io.File;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a request of the engine may need that lives as long as the engine: configuration,
 * services, managers and the (local) cluster. The last one created is reachable through get().
 */
public class OlapEngineApplicationContext implements IOlapEngineApplicationContext {

	/**
	 * Volatile so that get() on any thread sees the instance most recently constructed.
	 */
	private static volatile OlapEngineApplicationContext INSTANCE;

	private final OlapClusterConfiguration clusterConfiguration;
	private final boolean withMultiTenant;
	private final OlapTenantManager tenants;
	private final boolean discussionsEnabled;
	private final boolean javaMdxActive;
	private final OlapNotificationService notificationService;
	private final OlapRuntime runtime;
	/**
	 * Null when no file system root is configured. Callers of getFileSystemRoot() must handle it.
	 */
	@Nullable
	private final File fileSystemRoot;
	private final OlapDirectories directories;
	private final OlapUserDefinedProperties userDefinedProperties;
	private final IOlapPermissionsService authorizationService;
	private final OlapCacheManager cacheManager;
	private final OlapEngineComponent olapEngineComponent;
	private final OlapMdxExecutorsManager mdxExecutorsManager;
	private final DorveFenRequestStatusManager requestStatusManager;
	private final M_BackupManagerContainer backupManager;
	private final M_HouseKeeper houseKeeper;
	private final M_LocalCluster cluster;

	/**
	 * Null until setTaskExecutor() is called.
	 */
	@Nullable
	private Object taskExecutor;

	/**
	 * Throws OlapAuthenticationServiceException when the permissions service rejects its
	 * configuration. By then the instance is already published.
	 */
	public OlapEngineApplicationContext(OlapClusterConfiguration clusterConfiguration,
													boolean withMultiTenant,
													OlapTenantManager tenants,
													boolean discussionsEnabled,
													boolean javaMdxActive,
													OlapNotificationService notificationService,
													OlapRuntime runtime,
													@Nullable File fileSystemRoot,
													OlapDirectories directories,
													OlapUserDefinedProperties userDefinedProperties,
													IOlapPermissionsService authorizationService,
													IOlapServiceConfiguration authorizationServiceConfiguration,
													OlapCacheManager cacheManager,
													OlapEngineComponent olapEngineComponent,
													OlapMdxExecutorsManager mdxExecutorsManager,
													DorveFenRequestStatusManager requestStatusManager,
													M_BackupManagerContainer backupManager,
													M_HouseKeeper houseKeeper) throws OlapAuthenticationServiceException {
		this.clusterConfiguration = clusterConfiguration;
		this.withMultiTenant = withMultiTenant;
		this.tenants = tenants;
		this.discussionsEnabled = discussionsEnabled;
		this.javaMdxActive = javaMdxActive;
		this.notificationService = notificationService;
		this.runtime = runtime;
		this.fileSystemRoot = fileSystemRoot;
		this.directories = directories;
		this.userDefinedProperties = userDefinedProperties;
		this.authorizationService = authorizationService;
		this.cacheManager = cacheManager;
		this.olapEngineComponent = olapEngineComponent;
		this.mdxExecutorsManager = mdxExecutorsManager;
		this.requestStatusManager = requestStatusManager;
		this.backupManager = backupManager;
		this.houseKeeper = houseKeeper;

		// The cluster is built from the engine's configuration and attached to the cache manager
		// before the context is published.
		this.cluster = M_LocalCluster.create(olapEngineComponent.getConfiguration(), olapEngineComponent.getCleaner(), requestStatusManager);
		this.cacheManager.attachCluster(this.cluster);

		// Published before the permissions service is configured, so get() already returns this
		// context while configure() runs.
		INSTANCE = this;

		// the permissions service finds the engine through the "olapEngineAppContext" property
		authorizationServiceConfiguration.setConfigurationProperty("olapEngineAppContext", this);
		authorizationService.configure(authorizationServiceConfiguration);
	}

	public static OlapEngineApplicationContext get() {
		// Read once into a local, so the null check and the return see the same instance.
		OlapEngineApplicationContext context = INSTANCE;
		if (context == null) {
			throw new RuntimeException("internal error : missing engine application context");
		}
		return context;
	}

	public void setTaskExecutor(Object taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public OlapClusterConfiguration getClusterConfiguration() {
		return clusterConfiguration;
	}

	public boolean isWithMultiTenant() {
		return withMultiTenant;
	}

	public OlapTenantManager getTenants() {
		return tenants;
	}

	public OlapNotificationService getNotificationService() {
		return notificationService;
	}

	public OlapRuntime getRuntime() {
		return runtime;
	}

	@Nullable
	public File getFileSystemRoot() {
		return fileSystemRoot;
	}

	public OlapDirectories getDirectories() {
		return directories;
	}

	public OlapUserDefinedProperties getUserDefinedProperties() {
		return userDefinedProperties;
	}

	@Nullable
	@Override
	public String getUserDefinedProperty(String propertyName) {
		return userDefinedProperties.getProperty(propertyName);
	}

	public IOlapPermissionsService getAuthorizationService() {
		return authorizationService;
	}

	public OlapCacheManager getCacheManager() {
		return cacheManager;
	}

	public OlapEngineComponent getOlapEngineComponent() {
		return olapEngineComponent;
	}

	public OlapProperties getOlapEngineProperties() {
		return olapEngineComponent.getProperties();
	}

	public OlapMdxExecutorsManager getMdxExecutorsManager() {
		return mdxExecutorsManager;
	}

	public DorveFenRequestStatusManager getRequestStatusManager() {
		return requestStatusManager;
	}

	public M_BackupManagerContainer getBackupManager() {
		return backupManager;
	}

	public M_HouseKeeper getHouseKeeper() {
		return houseKeeper;
	}

	public M_LocalCluster getCluster() {
		return cluster;
	}

	/**
	 * A new directory for the facts indexes of one load of the schema, under the schema data
	 * directory of the context's tenant.
	 */
	public File createFactsIndexDirectory(OlapRuntimeContext context, String schemaName) {
		File parent = new File(context.getDirectoriesResolved().getSchemaDataDirectory(), "index");
		// The random UUID suffix gives each load its own directory, e.g. "sales-<uuid>" under
		// "index". mkdirs() returns false when the directory already exists or cannot be created,
		// and both cases throw.
		File directory = new File(parent, schemaName + "-" + UUID.randomUUID());
		if (!directory.mkdirs()) {
			throw new RuntimeException("could not create the facts index directory [" + directory.getAbsolutePath() + "]");
		}
		return directory;
	}

	/**
	 * A new directory for the memory-mapped facts columns of one load of the schema, under the
	 * schema data directory of the context's tenant.
	 */
	public File createFactsColumnDirectory(OlapRuntimeContext context, String schemaName) {
		File parent = new File(context.getDirectoriesResolved().getSchemaDataDirectory(), "mmap");
		// Same scheme as the index directory, under "mmap".
		File directory = new File(parent, schemaName + "-" + UUID.randomUUID());
		if (!directory.mkdirs()) {
			throw new RuntimeException("could not create the facts column directory [" + directory.getAbsolutePath() + "]");
		}
		return directory;
	}

	public int getLoadedSchemaCount(OlapRuntimeContext context) {
		return olapEngineComponent.getLoadedSchemaCount(context);
	}

	public File getTmpDirectory() {
		return directories.getTmpDirectory__();
	}

	private OlapLixContent getLixContent() {
		return olapEngineComponent.getLixContent();
	}

	public boolean isDiscussionsLicensed() {
		// Discussions need both the engine flag and the licence.
		return discussionsEnabled && getLixContent().isDiscussionsAvailable();
	}

	public boolean isAccessRightsLicensed() {
		return getLixContent().isAccessRightsAvailable();
	}

	public boolean isBackupLicensed() {
		return getLixContent().isBackupAvailable();
	}

	public boolean isTablePartitioningLicensed() {
		return getLixContent().isTablePartitioningAvailable();
	}

	public boolean isFactsPartitioningLicensed() {
		return getLixContent().isFactsPartitioningAvailable();
	}

	public boolean isWriteBackLicensed() {
		return getLixContent().isWriteBackAvailable();
	}

	public boolean isManagementApiLicensed() {
		return getLixContent().isManagementApiAvailable();
	}

	public boolean isIncrLoadLicensed() {
		return getLixContent().isIncrLoadAvailable();
	}

	public boolean isMmapFactsLicensed() {
		return getLixContent().isMmapFactsAvailable();
	}

	public boolean isPerspectivesLicensed() {
		return getLixContent().isPerspectiveAvailable();
	}

	public boolean isAllDataSourcesLicensed() {
		return getLixContent().isAllDataSourcesAvailable();
	}
}
