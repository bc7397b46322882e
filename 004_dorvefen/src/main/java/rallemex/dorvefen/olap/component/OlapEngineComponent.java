/*
 * Holds the services one OLAP engine instance shares and routes schema work to a schema manager
 * for each tenant. The shared services are configuration, runtime, locale, the plugin-fed
 * repositories for functions, module methods, builder classes and authentication classes, plugin
 * information, the file cleaner and the builder executor pool. Managers sit in a concurrent map
 * keyed by tenant name, plus one fixed entry for requests without a tenant. Most schema methods
 * look up the manager for the context's tenant, creating it on first use, and delegate to it.
 * Queries on deployed schema factory files build a new file-system helper from the context's
 * resolved directories on each call. Schema loads can be throttled by a fair semaphore, so callers
 * must pair getSchemaLoadToken with releaseSchemaLoadToken.
 */
package rallemex.dorvefen.olap.component;

import rallemex.common.classes.CdClassRepository;
import rallemex.common.collection.CdTruncatedList;
import rallemex.common.exception.CdError;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.fs.revision.CdVFileRevManagerKind;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.dorvefen.authentication.OlapAuthenticationServiceClasses;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cleaner.OlapNopFileCleaner;
import rallemex.dorvefen.cleaner.OlapWindowsFileCleaner;
import rallemex.dorvefen.common.OlapListenerList;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.dorvefen.configuration.component.plugins.builder.OlapConfBuilderPlugin;
import rallemex.dorvefen.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.dorvefen.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.dorvefen.configuration.component.plugins.method.OlapConfMethodsPlugin;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.directories.OlapEngineDirectories;
import rallemex.dorvefen.directories.OlapEngineDirectoriesResolved;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.OlapMdxAuditManager;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.plugins.OlapEngineAllPluginsInfo;
import rallemex.dorvefen.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaDataUpdatedListener;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.dorvefen.olap.component.schemas.IOlapSchemaFactoryFileAction;
import rallemex.dorvefen.olap.component.schemas.IOlapSchemaFactoryInfoAction;
import rallemex.dorvefen.olap.component.schemas.OlapEngineFileSystemSchemaDefFactoryHelper;
import rallemex.dorvefen.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.dorvefen.olap.component.schemas.OlapEngineSchemaManager;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaLoadingLock;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaLoadingToken;
import rallemex.dorvefen.olap.component.schemas.OlapSnapshotFile;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaDataUpdate;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepository;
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
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.log.OlapRequestTracker;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.runtime.OlapRuntime;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.Nullable;

public class OlapEngineComponent
{
	/**
	 * Comes from the untyped lix constructor argument through a cast, so passing any other type
	 * fails with ClassCastException during construction.
	 */
	private final OlapLixContent lixContent;
	private final OlapRuntime runtime;
	private final OlapEngineComponentConfiguration configuration;
	private final OlapEngineDirectories directories;
	private final Locale locale;
	/**
	 * May be null; getBigBrotherMgr hands the null straight to callers, who must check it.
	 */
	@Nullable
	private final IOlapBigBrotherMgr bigBrotherMgr;
	private final GviServiceManager gviServiceManager;
	/**
	 * Built here rather than passed in, so each engine component has its own audit listeners.
	 */
	private final OlapMdxAuditManager mdxAuditManager = new OlapMdxAuditManager();


	private final CdClassRepository classRepository;
	private final OlapBuilderMetaInformationRepository builderMetaInformationRepository;
	private final OlapAuthenticationServiceClasses authenticationServiceClasses;
	private final OlapFunctionRepository functionRepository;
	private final OlapModuleMethodsRepository moduleMethodsRepository;

	private final OlapEngineAllPluginsInfo allPluginsInfo;

	/**
	 * Keys are tenant names plus the reserved no-tenant key added in the constructor.
	 * computeIfAbsent on a ConcurrentHashMap gives concurrent first requests for one tenant a
	 * single shared manager. Nothing in this class removes entries, so a manager lives as long as
	 * the component.
	 */
	private final Map<String, OlapEngineSchemaManager> schemas = new ConcurrentHashMap<>();

	/*
	 * structural IOlapEngineSchemaLifeCycleListener instances handed to every tenant schema manager,
	 * including the ones created later
	 */
	private final OlapListenerList globalSchemasListeners = new OlapListenerList();
	/**
	 * Passed to every schema manager, including the no-tenant one, and stopped in shutdownNow.
	 */
	private final OlapFileCleaner cleaner;


	/**
	 * Null when the configured active load count is zero or negative; the token methods then skip
	 * all throttling.
	 */
	@Nullable
	private final Semaphore activeSchemaLoadCountSemaphore;
	private final OlapBuilderTableExecutorPool builderTableExecutorPool;


	/**
	 * Converts the directories and builds the builder meta repository from the Java-views flag,
	 * then hands everything to the main constructor.
	 */
	public OlapEngineComponent(Object lix,
									 OlapEngineComponentConfiguration configuration,
									 @Nullable IOlapBigBrotherMgr bigBrotherMgr,
									 GviServiceManager gviServiceManager,
									 OlapRuntime runtime,
									 OlapDirectories directories,
									 OlapFunctionRepository functionRepository,
									 CdClassRepository classRepository,
									 OlapBuilderTableExecutorPool builderTableExecutorPool,
									 boolean withMultiTenant)
	{
		this(lix,
			  configuration,
			  bigBrotherMgr,
			  gviServiceManager,
			  runtime,
			  directories.asOlapEngineDirectories(),
			  new OlapBuilderMetaInformationRepository(configuration.isJavaViewsActivated()),
			  functionRepository,
			  classRepository,
			  builderTableExecutorPool,
			  withMultiTenant);
	}

	public OlapEngineComponent(Object lix,
									 OlapEngineComponentConfiguration configuration,
									 @Nullable IOlapBigBrotherMgr bigBrotherMgr,
									 GviServiceManager gviServiceManager,
									 OlapRuntime runtime,
									 OlapEngineDirectories directories,
									 OlapBuilderMetaInformationRepository builderMetaInformationRepository,
									 OlapFunctionRepository functionRepository,
									 CdClassRepository classRepository,
									 OlapBuilderTableExecutorPool builderTableExecutorPool,
									 boolean withMultiTenant)
	{
		// Must be set before the next line, because the no-tenant manager takes the cleaner as an
		// argument. Windows gets a real cleaner built from the configuration; other platforms get
		// a shared no-op instance.
		this.cleaner = OlapRuntime.isWindows() ? OlapWindowsFileCleaner.create(configuration) : OlapNopFileCleaner.INSTANCE;

		// Entry for requests without a tenant, created with a null tenant and no global listener
		// list. It is in the map from the start, so addStructuralSchemaLifeCycleListener reaches
		// it through its loop over existing managers.
		this.schemas.put("$IC3_NO_TENANT_KEY$", new OlapEngineSchemaManager(null, null, this.cleaner));

		this.lixContent = (OlapLixContent)lix;
		this.runtime = runtime;
		this.configuration = configuration;
		this.bigBrotherMgr = bigBrotherMgr;
		this.gviServiceManager = gviServiceManager;
		this.directories = directories;

		// Resolved once here, so later changes to the JVM default locale do not affect getLocale.
		this.locale = setupLocale(configuration.getProperties());

		this.authenticationServiceClasses = new OlapAuthenticationServiceClasses();

		this.builderMetaInformationRepository = builderMetaInformationRepository;
		this.functionRepository = functionRepository;
		this.moduleMethodsRepository = new OlapModuleMethodsRepository();
		this.classRepository = classRepository;

		// Plugin bookkeeping is rooted at the engine-wide plugins directory, not a per-tenant one.
		this.allPluginsInfo = new OlapEngineAllPluginsInfo(directories.getPluginsDirectory__());

		// For example, a value of 2 gives a fair semaphore with two permits: at most two loads
		// hold tokens at once, and later callers queue in arrival order. A value of 0 leaves the
		// field null, so there is no limit.
		int maxActiveSchemaLoadCount = configuration.getProperties().getActiveLoadCount();

		this.activeSchemaLoadCountSemaphore = maxActiveSchemaLoadCount > 0 ? new Semaphore(maxActiveSchemaLoadCount, true) : null;

		this.builderTableExecutorPool = builderTableExecutorPool;
	}

	/**
	 * Maps the configured language identifier to a Java locale. Neutral, UserDefault and
	 * SystemDefault all fall back to the JVM default locale. Any other identifier is converted,
	 * and a failed conversion (null) logs a warning and also uses the JVM default. The chosen pair
	 * is logged at info level.
	 */
	private static Locale setupLocale(OlapProperties properties)
	{
		CdLanguageIdentifier localeIdentifier = properties.getLocaleIdentifier();

		Locale locale;

		if(localeIdentifier == CdLanguageIdentifier.Neutral)
		{
			locale = Locale.getDefault();
		}
		else if(localeIdentifier == CdLanguageIdentifier.UserDefault)
		{
			locale = Locale.getDefault();
		}
		else if(localeIdentifier == CdLanguageIdentifier.SystemDefault)
		{
			locale = Locale.getDefault();
		}
		else
		{
			locale = CdLanguageIdentifierHelper.getJavaLocale(localeIdentifier);

			if(locale == null)
			{
				OlapLoggers.GENERAL.warn("Could not convert the LocaleIdentifier [" + localeIdentifier + "] to JAVA locale - reverting to JAVA default locale.");
				locale = Locale.getDefault();
			}
		}

		OlapLoggers.GENERAL.info("MDX engine locale [LocaleIdentifier:" + localeIdentifier + "] [JAVA:" + locale.toString() + "]");

		return locale;
	}

	/**
	 * Stops the builder executor pool first, then the file cleaner. The schema managers and the
	 * semaphore are left untouched.
	 */
	public void shutdownNow(boolean withAllocator)
	{
		OlapLoggers.GENERAL.info("olap-engine shutdown requested");

		this.builderTableExecutorPool.shutdownNow();
		this.cleaner.shutdownNow();

		OlapLoggers.GENERAL.info("olap-engine shutdown bye");
	}

	public CdVFileSystem getVfs()
	{
		return this.runtime.getVfs();
	}

	/**
	 * Classes registered by authentication plugins are looked up by name first. Only on a miss
	 * does it fall back to Class.forName, whose ClassNotFoundException goes to the caller.
	 */
	public Class<?> getAuthenticationServiceClass(String className) throws ClassNotFoundException
	{
		Class<?> service = this.authenticationServiceClasses.get(className);

		if(service != null)
			return service;

		return Class.forName(className);
	}

	@Nullable
	public IOlapBigBrotherMgr getBigBrotherMgr()
	{
		return this.bigBrotherMgr;
	}

	public GviServiceManager getGviServiceManager()
	{
		return this.gviServiceManager;
	}

	/**
	 * The listeners of the MDX statements executed (audit).
	 */
	public OlapMdxAuditManager getMdxAuditManager()
	{
		return this.mdxAuditManager;
	}

	public OlapBuilderTableExecutorPool getBuilderTableExecutorPool()
	{
		return this.builderTableExecutorPool;
	}

	public OlapFileCleaner getCleaner()
	{
		return this.cleaner;
	}

	public CdClassRepository getClassRepository()
	{
		return this.classRepository;
	}

	public OlapLixContent getLixContent()
	{
		return this.lixContent;
	}

	public Locale getLocale()
	{
		return this.locale;
	}

	public OlapEngineComponentConfiguration getConfiguration()
	{
		return this.configuration;
	}

	/**
	 * Uses the engine-wide directories, unlike the schema factory helpers, which use the
	 * directories resolved from each request context.
	 */
	public File getTmpDirectory()
	{
		return this.directories.getTmpDirectory__();
	}

	public OlapEngineSchemaDefFactoryHelper getDeployedSchemaDefFactoryHelper(OlapRuntimeContext context)
	{
		return this.deployedSchemaDefFactoryHelper(context);
	}

	/**
	 * Builds a new helper on every call from the context's resolved directories: its VFS, a
	 * revision config of kind SCHEMA_CUBES over the tmp and cubes directories, the cubes and
	 * offline directories, and the shared builder meta repository. Nothing is cached, so each
	 * public call below pays this cost once.
	 */
	private OlapEngineSchemaDefFactoryHelper deployedSchemaDefFactoryHelper(OlapRuntimeContext context)
	{
		OlapEngineDirectoriesResolved directoriesR = context.getEngineDirectoriesResolved();

		return new OlapEngineFileSystemSchemaDefFactoryHelper(directoriesR.getVfs(),
																				new CdVFileRevHelperConf(CdVFileRevManagerKind.SCHEMA_CUBES,
																												 directoriesR.getTmpDirectory(),
																												 directoriesR.getCubesDirectory()),
																				directoriesR.getCubesDirectory(),
																				directoriesR.getOfflineDirectory(),
																				this.builderMetaInformationRepository);
	}

	public OlapProperties getProperties()
	{
		return this.configuration.getProperties();
	}

	public OlapBuilderMetaInformationRepository getBuilderMetaInformationRepository()
	{
		return this.builderMetaInformationRepository;
	}

	public OlapFunctionRepository getFunctionRepository()
	{
		return this.functionRepository;
	}

	public OlapModuleMethodsRepository getModuleMethodsRepository()
	{
		return this.moduleMethodsRepository;
	}

	/**
	 * Lets the builder meta repository finish setting up once plugin registration is complete.
	 */
	public void onAllPluginsLoaded()
	{
		this.builderMetaInformationRepository.onAllPluginsLoaded();
	}

	public File getPluginsDirectory()
	{
		return this.allPluginsInfo.getPluginsDirectory();
	}

	public OlapEngineAllPluginsInfo getAllPluginsInfo()
	{
		return this.allPluginsInfo;
	}

	/**
	 * Clears the plugin info for the given uuid and then resets the function, module method and
	 * builder repositories. Anything those plugins registered must be registered again before use.
	 */
	public void clearAllPlugins(String uuid)
	{
		this.allPluginsInfo.clear(uuid);

		this.builderMetaInformationRepository.reset();
		this.functionRepository.reset();
		this.moduleMethodsRepository.reset();
	}

	public void addAllPluginsLocations(List<File> pluginLocations)
	{
		this.allPluginsInfo.addAllPluginsLocations(pluginLocations);
	}

	public void addPluginContainer(String name, File pluginLocation, OlapConfPluginContainer pluginContainer)
	{
		this.allPluginsInfo.allPluginContainer(name, pluginLocation, pluginContainer);
	}

	public void addPluginDependency(File pluginLocation)
	{
		this.allPluginsInfo.addPluginDependency(pluginLocation);
	}

	public void addPluginInfo(OlapEnginePluginInfo plugin)
	{
		this.allPluginsInfo.addPlugin(plugin);
	}

	public void addPluginLocationErrors(File pluginLocation, List<? extends CdError> errors)
	{
		this.allPluginsInfo.addPluginLocationErrors(pluginLocation, errors);
	}

	/**
	 * Returns whatever the plugin's own registration returns, which may be null. The class it adds
	 * becomes visible to getAuthenticationServiceClass.
	 */
	@Nullable
	public Class<?> registerUserDefinedAuthenticationService(OlapConfAuthenticationServicePlugin service)
	{
		return service.register(this.authenticationServiceClasses);
	}

	/**
	 * Registration errors surface as OlapConfigurationException; otherwise the functions added to
	 * the shared repository are returned.
	 */
	public List<OlapFunction> registerUserDefinedFunction(OlapConfFunctionPlugin function) throws OlapConfigurationException
	{
		return function.register(this.functionRepository);
	}

	public OlapModuleMethodCallInstrFactory registerModuleMethods(OlapConfMethodsPlugin methods) throws OlapConfigurationException
	{
		return methods.register(this.moduleMethodsRepository);
	}

	public Class registerUserDefinedBuilderClass(OlapConfBuilderPlugin builder)
	{
		return builder.register(this.builderMetaInformationRepository);
	}

	public Collection<OlapFunction> getAllFunctions()
	{
		return this.functionRepository.getAllFunctions();
	}

	/**
	 * Passes null as the first argument of the helper's walk, with every matching factory file
	 * given to the action.
	 */
	public void foreachSchemaFactoryFile(OlapRuntimeContext context, IOlapSchemaFactoryFileAction action)
	{
		this.deployedSchemaDefFactoryHelper(context).foreachSchemaFactoryFile(null, action);
	}

	public void foreachSchemaFactoryInfo(OlapRuntimeContext context, IOlapSchemaFactoryInfoAction action)
	{
		this.deployedSchemaDefFactoryHelper(context).foreachSchemaFactoryInfo(action);
	}

	public List<File> retrieveRelativeSchemaFactoryFiles(OlapRuntimeContext context, int maxCount)
	{
		return this.deployedSchemaDefFactoryHelper(context).retrieveRelativeSchemaFactoryFiles(maxCount);
	}

	/**
	 * A null file returns null at once, before any helper is built.
	 */
	@Nullable
	public OlapSchemaFactoryInfo getSchemaFactoryInfo(OlapRuntimeContext context, File schemaFactoryFile)
	{
		if(schemaFactoryFile == null)
			return null;

		return this.deployedSchemaDefFactoryHelper(context).getFactoryInfo(schemaFactoryFile);
	}

	@Nullable
	public File getSchemaFactoryFile(OlapRuntimeContext context, String schema)
	{
		return this.deployedSchemaDefFactoryHelper(context).getFactoryFile(schema);
	}

	public IOlapBuilderSchemaDefFactory unmarshallXmlFactory(OlapRuntimeContext context,
																				 File schemaFactoryFile) throws OlapBuilderErrorException
	{
		return this.deployedSchemaDefFactoryHelper(context).unmarshallXmlFactory(schemaFactoryFile);
	}

	public File getOfflineSnapshotForWrite(OlapRuntimeContext context, @Nullable String snapshot, OlapSchema schema)
	{
		return this.deployedSchemaDefFactoryHelper(context).getOfflineSnapshotForWrite(snapshot, schema);
	}

	public List<String> getOfflineSnapshotNames(OlapRuntimeContext context, String schemaFactoryFileName) throws IOException
	{
		return this.deployedSchemaDefFactoryHelper(context).getOfflineSnapshotNames(schemaFactoryFileName);
	}

	public List<String> getAllOfflineSnapshotNames(OlapRuntimeContext context) throws IOException
	{
		return this.deployedSchemaDefFactoryHelper(context).getAllOfflineSnapshotNames();
	}

	public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots(OlapRuntimeContext context) throws IOException
	{
		return this.deployedSchemaDefFactoryHelper(context).getAllOfflineSnapshots();
	}

	@Nullable
	public OlapSnapshotFile getOfflineSnapshot(OlapRuntimeContext context, String name)
	{
		return this.deployedSchemaDefFactoryHelper(context).getOfflineSnapshot(name);
	}

	@Nullable
	public String getSchemaName(OlapRuntimeContext context, File schemaFactoryFile)
	{
		return this.deployedSchemaDefFactoryHelper(context).getSchemaName(schemaFactoryFile);
	}

	/**
	 * The one-element array lets the lambda set a result that the enclosing method can read. The
	 * callback returns false on the first factory whose name equals schemaName exactly
	 * (case-sensitive) and true for the others. For example, with factories A, B and C and
	 * schemaName B, the flag is set at B.
	 */
	public boolean isSchemaDeployed(OlapRuntimeContext context, String schemaName)
	{
		boolean[] deployed = new boolean[1];

		this.deployedSchemaDefFactoryHelper(context).foreachSchemaFactoryInfo(info -> {
			if(info.getName().equals(schemaName))
			{
				deployed[0] = true;
				return false;
			}
			else
			{
				return true;
			}
		});

		return deployed[0];
	}

	/**
	 * Resolves the manager from the tenant carried by the runtime context.
	 */
	private OlapEngineSchemaManager getOrCreateSchemaManager(OlapRuntimeContext context)
	{
		return this.getOrCreateSchemaManager(context.getTenant());
	}

	/**
	 * A null tenant maps to the fixed no-tenant manager. Its absence means the constructor
	 * invariant was broken, so that case throws. Other tenants are keyed by name: two tenant
	 * objects with the same name share one manager. A new manager gets the global structural
	 * listener list and the shared cleaner. Even read-only callers create a manager this way the
	 * first time they see a tenant.
	 */
	private OlapEngineSchemaManager getOrCreateSchemaManager(@Nullable OlapTenant tenant)
	{
		if(tenant == null)
		{
			OlapEngineSchemaManager manager = this.schemas.get("$IC3_NO_TENANT_KEY$");

			if(manager == null)
				throw new RuntimeException("internal error: missing schema manager.");

			return manager;
		}

		OlapEngineSchemaManager manager = this.schemas.computeIfAbsent(tenant.getName(), tenantName -> {
			return new OlapEngineSchemaManager(tenant, this.globalSchemasListeners, this.cleaner);
		});

		return manager;
	}

	public long getSchemasUuid(OlapRuntimeContext context)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getUuid();
	}

	/**
	 * When the tenant's manager has no snapshot for the schema, it returns a snapshot over a new
	 * schema repository wrapping only the engine-wide functions. Callers therefore never receive
	 * null from this method.
	 */
	public OlapSchemaFunctionRepositorySnapshot getAuthorizedSchemaFunctionRepositorySnapshot(OlapRuntimeContext context,
																														  OlapRoleApplicationPermissions applicationPermissions,
																														  IOlapSchemasPermission permissions,
																														  String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		OlapSchemaFunctionRepositorySnapshot snapshot = schemas.getAuthorizedSchemaFunctionRepositorySnapshot(applicationPermissions, permissions, schema);

		if(snapshot != null)
			return snapshot;

		OlapSchemaFunctionRepository underlying = new OlapSchemaFunctionRepository(this.getFunctionRepository());

		return new OlapSchemaFunctionRepositorySnapshot(underlying);
	}

	public boolean hasAuthorizedSchema(OlapRuntimeContext context,
												  OlapRoleApplicationPermissions applicationPermissions,
												  IOlapSchemasPermission permissions,
												  String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.hasAuthorizedSchema(applicationPermissions, permissions, schema);
	}

	public boolean hasAuthorizedSchemaWithIncrementalActive(OlapRuntimeContext context,
																			  OlapRoleApplicationPermissions applicationPermissions,
																			  IOlapSchemasPermission permissions,
																			  String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.hasAuthorizedSchemaWithIncrementalActive(applicationPermissions, permissions, schema);
	}

	@Nullable
	public OlapSchemaInfo getAuthorizedSchemaInfo(OlapEngineRequestContext context,
															OlapRoleApplicationPermissions applicationPermissions,
															IOlapSchemasPermission permissions,
															String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context.asRuntimeContext());

		return schemas.getAuthorizedSchemaInfo(context, applicationPermissions, permissions, schemaName);
	}

	/**
	 * The locale parameter is separate from the engine locale, so each request can choose the
	 * language of the returned infos.
	 */
	public List<OlapSchemaInfo> getAuthorizedSchemaInfos(Locale locale,
																		  OlapNameContext nameContext,
																		  OlapEngineRequestContext context,
																		  OlapRoleApplicationPermissions applicationPermissions,
																		  IOlapSchemasPermission permissions)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context.asRuntimeContext());

		return schemas.getAuthorizedSchemaInfos(locale, nameContext, context, applicationPermissions, permissions);
	}

	public List<String> getAllAuthorizedSchemaNames(OlapRuntimeContext context,
																	OlapRoleApplicationPermissions applicationPermissions,
																	IOlapSchemasPermission permissions)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getAllAuthorizedSchemaNames(applicationPermissions, permissions);
	}

	/**
	 * Same lookup as the overload above, but limited to limit names and filtered by an optional
	 * query. The result type records whether the list was truncated.
	 */
	public CdTruncatedList<String> getAllAuthorizedSchemaNames(OlapRuntimeContext context,
																				  OlapRoleApplicationPermissions applicationPermissions,
																				  IOlapSchemasPermission permissions,
																				  int limit,
																				  @Nullable String query)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getAllAuthorizedSchemaNames(applicationPermissions, permissions, limit, query);
	}


	@Nullable
	public String getLoadedSchemaName(OlapRuntimeContext context, File schemaFactoryFile)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaName(schemaFactoryFile);
	}

	@Nullable
	public IOlapBuilderSchemaDefFactory getLoadedSchemaFactory(OlapRuntimeContext context, String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaFactory(schema);
	}

	public boolean isSchemaLoaded(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.isSchemaLoaded(schemaName);
	}

	public boolean isSchemaLoaded(OlapRuntimeContext context, File factory)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.isSchemaLoaded(factory);
	}

	public int getLoadedSchemaCount(OlapRuntimeContext context)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaCount();
	}

	public double getLoadedSchemaMemory(OlapRuntimeContext context)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaMemory();
	}

	@Nullable
	public OlapSchemaStats getLoadedSchemaStatistics(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaStatistics(schemaName);
	}

	public List<OlapSchemaPartitionInformation> listSchemaPartitions(OlapEngineRequestContext requestContext,
																						  String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.listSchemaPartitions(requestContext, schema);
	}

	public List<OlapSchemaInformationEx> listSchemaEx(OlapRuntimeContext context)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.listSchemaEx();
	}

	public List<OlapSchemaInformationEx> listSchema(OlapRuntimeContext context, @Nullable String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.listSchema(schema);
	}

	public List<OlapSchemaInformation> getAllSchemaInformation(OlapRuntimeContext context)
	{
		return this.getAllSchemaInformation(context, null);
	}

	public List<OlapSchemaInformation> getAllSchemaInformation(OlapRuntimeContext context, @Nullable String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getAllLoadedSchemaInformation(schema);
	}

	public List<OlapSchemaInformation> getAllLoadingSchemaInformation(OlapRuntimeContext context, boolean ignoredRestoring)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getAllLoadingSchemaInformation(ignoredRestoring);
	}

	@Nullable
	public OlapSchemaInformation getLoadedSchemaInformation(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaInformation(schemaName);
	}

	@Nullable
	public OlapSchemaInformation getLoadingSchemaInformation(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadingSchemaInformation(schemaName);
	}

	@Nullable
	public OlapSchemaInformation getLoadingSchemaInformation(OlapRuntimeContext context, File schemaFactoryFile)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadingSchemaInformation(schemaFactoryFile);
	}

	@Nullable
	public OlapSchemaInformation getLoadedSchemaInformation(OlapRuntimeContext context, File schemaFactoryFile)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaInformation(schemaFactoryFile);
	}

	/**
	 * Delegates to the manager's loading-information-for-tests lookup.
	 */
	public OlapSchemaInformationForTests getLoadedSchemaInformationForTests(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadingSchemaInformationForTests(schemaName);
	}

	public Map<String, List<? extends CdError>> getLoadedSchemaPermsErrors(OlapRuntimeContext context, String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getLoadedSchemaPermsErrors(schema);
	}

	@Nullable
	public String getOfflineSnapshot(OlapRuntimeContext context, File schemaFactoryFile)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getOfflineSnapshot(schemaFactoryFile);
	}

	public boolean isSchemaLoading(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.isSchemaLoading(schemaName);
	}

	public boolean isSchemaLoading(OlapRuntimeContext context, File factory)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.isSchemaLoading(factory);
	}

	@Nullable
	public String getSchemaLoadRequestUuid(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getSchemaLoadRequestUuid(schemaName);
	}

	@Nullable
	public String getSchemaLoadingRequestUuid(OlapRuntimeContext context, String schemaName)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(context);

		return schemas.getSchemaLoadingRequestUuid(schemaName);
	}

	/**
	 * Adds the listener to every manager that already exists, then to the global list that
	 * getOrCreateSchemaManager gives to managers created later. Together these two steps reach
	 * both current and future tenants.
	 */
	public void addStructuralSchemaLifeCycleListener(IOlapEngineSchemaLifeCycleListener listener)
	{
		for(OlapEngineSchemaManager manager : this.schemas.values())
		{
			manager.addSchemaLifeCycleListener(listener);
		}

		this.globalSchemasListeners.add(IOlapEngineSchemaLifeCycleListener.class, listener);
	}

	/**
	 * Unlike the structural variant, this reaches only one tenant's manager, creating it if
	 * needed. A null tenant targets the no-tenant manager.
	 */
	public void addSchemaLifeCycleListener(@Nullable OlapTenant tenant, IOlapEngineSchemaLifeCycleListener listener)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(tenant);

		schemas.addSchemaLifeCycleListener(listener);
	}

	public void addSchemaDataUpdatedListener(@Nullable OlapTenant tenant, IOlapEngineSchemaDataUpdatedListener listener)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(tenant);

		schemas.addSchemaDataUpdatedListener(listener);
	}

	public void removeSchemaDataUpdatedListener(@Nullable OlapTenant tenant, IOlapEngineSchemaDataUpdatedListener listener)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(tenant);

		schemas.removeSchemaDataUpdatedListener(listener);
	}

	/**
	 * Must be paired with releaseSchemaLoadToken on the same token. First it applies the request's
	 * load timeout to the status manager, and tells the tracker only when that call reports the
	 * timeout was set. Without a semaphore it returns a token at once. Otherwise the tracker
	 * brackets the wait: the started and done calls run whether the acquire succeeds or throws.
	 */
	public OlapSchemaLoadingToken getSchemaLoadToken(OlapEngineRequestContext requestContext,
																	 OlapRequestInfo requestInfo,
																	 String schema) throws InterruptedException
	{
		// set up the request timeout
		DorveFenRequestStatusManager requestStatusManager = requestContext.getRequestStatusManager();
		int timeoutS = requestContext.getLoadTimeoutS();

		if(requestStatusManager.setRequestTimeout(requestContext.getRequestClientUUID(), timeoutS))
			OlapRequestTracker.onRequestWithTimeout(requestContext, timeoutS);

		if(this.activeSchemaLoadCountSemaphore == null)
			return new OlapSchemaLoadingToken(schema);

		OlapRequestTracker.onLoadSchemaAcquireTokenStarted(requestInfo, this.activeSchemaLoadCountSemaphore, schema);

		try
		{
			// keep waiting for a permit unless the request is being cancelled
			while(true)
			{
				try
				{
					// Blocks until a permit is free. For example, with two permits held by running
					// loads, a third request waits here until one of them releases its token.
					this.activeSchemaLoadCountSemaphore.acquire();

					return new OlapSchemaLoadingToken(schema);
				}
				catch(InterruptedException e)
				{
					// An interrupt on a request that is not being cancelled is ignored and the
					// loop waits again. Acquire clears the thread's interrupt status when it
					// throws, so only cancellation ends the wait, with this message.
					if(requestContext.isCancelling())
						throw new InterruptedException("interrupted-waiting-load");
				}
			}
		}
		finally
		{
			OlapRequestTracker.onLoadSchemaAcquireTokenDone(requestInfo, this.activeSchemaLoadCountSemaphore, schema);
		}
	}

	/**
	 * Does nothing when throttling is off, matching getSchemaLoadToken, which then hands out
	 * tokens without taking a permit. The tracker's started and done calls bracket the release
	 * even when the token was already released.
	 */
	public void releaseSchemaLoadToken(OlapEngineRequestContext requestContext,
												  OlapRequestInfo requestInfo,
												  OlapSchemaLoadingToken token)
	{
		if(this.activeSchemaLoadCountSemaphore == null)
			return;

		OlapRequestTracker.onLoadSchemaReleaseTokenStarted(requestInfo, this.activeSchemaLoadCountSemaphore, token.getSchema());

		try
		{
			// A second release of one token would add a permit the semaphore never gave out. For
			// example, with two permits configured, it would let three loads run. Such a release
			// is logged and ignored instead.
			if(token.released())
			{
				OlapLoggers.BUILDER.warn("schema load token inconsistency for schema [" + token.getSchema() + "] : multiple release");
				return;
			}

			// The permit goes back before the token is marked, so a failing release leaves the
			// token unmarked.
			this.activeSchemaLoadCountSemaphore.release();

			token.release();
		}
		finally
		{
			OlapRequestTracker.onLoadSchemaReleaseTokenDone(requestInfo, this.activeSchemaLoadCountSemaphore, token.getSchema());
		}
	}


	/**
	 * Returns the lock that must be passed to onSchemaLoadingDone for the same tenant's manager
	 * once the load ends.
	 */
	public OlapSchemaLoadingLock onSchemaLoadingStarted(OlapEngineRequestContext requestContext,
																		 OlapSchemaInformation schemaInformation)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		OlapSchemaLoadingLock res = schemas.onSchemaLoadingStarted(requestContext, schemaInformation);

		return res;
	}

	/**
	 * The boolean result comes straight from the manager's handling of the lock.
	 */
	public boolean onSchemaLoadingDone(OlapEngineRequestContext requestContext, OlapSchemaLoadingLock lock)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		boolean res = schemas.onSchemaLoadingDone(requestContext, lock);

		return res;
	}

	public void loadSchemaStartedPhaseI(OlapEngineRequestContext requestContext,
													OlapSchema schema,
													String command)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadSchemaStartedPhaseI(requestContext, schema, command);
	}

	public void loadSchemaStartedPhaseII(OlapEngineRequestContext requestContext,
													 OlapSchema schema,
													 String command)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadSchemaStartedPhaseII(requestContext, schema, command);
	}

	public void mergeSchema(OlapEngineRequestContext requestContext,
									OlapSchema hostSchema,
									OlapSchema loadedSchema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.mergeSchema(requestContext, hostSchema, loadedSchema);
	}

	/**
	 * Hands a fully built schema to the tenant's manager, which is then answerable through the
	 * loaded-schema queries above.
	 */
	public void addSchema(OlapEngineRequestContext requestContext, OlapSchema schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.addSchema(requestContext, schema);
	}

	public void writeBackCommitted(OlapEngineRequestContext requestContext,
												OlapSchema schema,
												Set<IOlapFactManagerForWriteBack> factManagers)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.writeBackCommitted(requestContext, schema, factManagers);
	}

	public void incrLoadSchema(OlapEngineRequestContext requestContext,
										OlapSchema schema,
										OlapSchemaIncrLoadInfo incrLoadInfo)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.incrLoadSchema(requestContext, schema, incrLoadInfo);
	}

	/**
	 * loadSchemaOnError and loadSchemaOnErrorCleanup are separate notifications, so a failed load
	 * can be reported before its resources are cleaned up.
	 */
	public void loadSchemaOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadSchemaOnError(requestContext, schema);
	}

	public void loadSchemaOnErrorCleanup(OlapEngineRequestContext requestContext, OlapSchema schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadSchemaOnErrorCleanup(requestContext, schema);
	}

	public void loadSchemaDone(OlapEngineRequestContext requestContext, OlapSchema schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadSchemaDone(requestContext, schema);
	}

	public void incrLoadSchemaOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.incrLoadSchemaOnError(requestContext, schema);
	}

	public void scriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.scriptStatementApplied(requestContext, schema, information);
	}

	/**
	 * The boolean result comes from the manager, which decides what counts as an unloaded schema.
	 */
	public boolean unloadSchema(OlapEngineRequestContext requestContext, String name)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.unloadSchema(requestContext, name);
	}

	public void unloadPartitions(OlapEngineRequestContext requestContext,
										  OlapSchema schema,
										  OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.unloadPartitions(requestContext, schema, unloadPartitionsInfo);
	}

	public void loadPartitions(OlapEngineRequestContext requestContext,
										OlapSchema schema,
										OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadPartitions(requestContext, schema, loadPartitionsInfo);
	}

	public void loadPartitionsError(OlapEngineRequestContext requestContext, OlapSchema schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.loadPartitionsError(requestContext, schema);
	}

	public void dumpSchemaIndex(OlapEngineRequestContext requestContext, String name)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		schemas.dumpSchemaIndex(requestContext, name);
	}

	@Nullable
	public OlapSchemaStats refreshSchemaStatistics(OlapEngineRequestContext requestContext, String name)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.refreshSchemaStatistics(requestContext, name);
	}

	@Nullable
	public OlapSchemaDataUpdate getSchemaNullableLastDataUpdate(OlapEngineRequestContext requestContext, String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.getSchemaNullableLastDataUpdate(requestContext, schema);
	}

	public long getSchemaLastDataUpdatedTime(OlapEngineRequestContext requestContext, String schema)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.getSchemaLastDataUpdatedTime(requestContext, schema);
	}

	/**
	 * The lock mode is passed on so the manager can lock each schema it returns for the intended
	 * access.
	 */
	public List<OlapSchema> getAllAuthorizedSchemas(OlapEngineRequestContext requestContext, DorveFenSchemaAccessLockMode mode)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.getAllAuthorizedSchemas(requestContext, mode);
	}

	/**
	 * Passes null permissions, so the manager applies its own rule for requests without an
	 * explicit permission set.
	 */
	@Nullable
	public OlapSchema getAuthorizedSchema(OlapEngineRequestContext requestContext, DorveFenSchemaAccessLockMode mode, String name)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.getAuthorizedSchema(requestContext, null, mode, name);
	}

	@Nullable
	public OlapSchema getAuthorizedSchema(OlapEngineRequestContext requestContext, @Nullable IOlapSchemasPermission permissions, DorveFenSchemaAccessLockMode mode, String name)
	{
		OlapEngineSchemaManager schemas = this.getOrCreateSchemaManager(requestContext.asRuntimeContext());

		return schemas.getAuthorizedSchema(requestContext, permissions, mode, name);
	}

	/**
	 * The schema is resolved through the permission-checked lookup, and a missing or unauthorized
	 * schema raises OlapMissingSchemaException rather than returning null. The context's schema
	 * permissions then give this schema's permission (with the flag true), which filters the
	 * reporting data sources.
	 */
	@Nullable
	public List<OlapBuilderBaseDataSource<?>> getAuthorizedDataSources(OlapEngineRequestContext requestContext, DorveFenSchemaAccessLockMode mode, String schemaName) throws OlapMissingSchemaException
	{
		OlapSchema schema = this.getAuthorizedSchema(requestContext, mode, schemaName);

		if(schema == null)
			throw new OlapMissingSchemaException(schemaName);

		IOlapSchemasPermission schemasPermissions = requestContext.getSchemasPermissions();

		IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(requestContext, schema, true);

		return schema.getReportingDataSources(permissions);
	}

	/**
	 * Same resolution and permission steps as getAuthorizedDataSources, but the schema permission
	 * filters the cubes.
	 */
	@Nullable
	public List<OlapCube> getAuthorizedCubes(OlapEngineRequestContext requestContext, DorveFenSchemaAccessLockMode mode, String schemaName) throws OlapMissingSchemaException
	{
		OlapSchema schema = this.getAuthorizedSchema(requestContext, mode, schemaName);

		if(schema == null)
			throw new OlapMissingSchemaException(schemaName);

		IOlapSchemasPermission schemasPermissions = requestContext.getSchemasPermissions();

		IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(requestContext, schema, true);

		return schema.getCubes(permissions);
	}

	/**
	 * The name context comes from the request, so cube name matching follows that request's naming
	 * rules. cubeName may be null and is passed on as is.
	 */
	@Nullable
	public OlapCube getAuthorizedCube(OlapEngineRequestContext requestContext, DorveFenSchemaAccessLockMode mode, String schemaName, @Nullable String cubeName) throws OlapMissingSchemaException
	{
		OlapSchema schema = this.getAuthorizedSchema(requestContext, mode, schemaName);
		OlapNameContext nameContext = requestContext.getNameContext();

		if(schema == null)
			throw new OlapMissingSchemaException(schemaName);

		IOlapSchemasPermission schemasPermissions = requestContext.getSchemasPermissions();

		IOlapSchemaPermission permissions = schemasPermissions.getSchemaPermissions(requestContext, schema, true);

		return schema.lookupCubeByName(permissions, nameContext, cubeName);
	}

	/**
	 * Covers every manager in the map, the no-tenant one included.
	 */
	public void upgradeToRealTime()
	{
		for(OlapEngineSchemaManager schema: this.schemas.values())
		{
			schema.upgradeToRealTime();
		}
	}

	/**
	 * Reads the same flag that the first constructor used to build the builder meta repository.
	 */
	public boolean isJavaViewActivated()
	{
		return this.configuration.isJavaViewsActivated();
	}

	public boolean isJavaMdxNativesActivated()
	{
		return this.configuration.isJavaMdxNativesActivated();
	}

	/**
	 * Broadcast to every tenant's manager, because the deleted permission sets are not filtered by
	 * tenant here.
	 */
	public void onSchemasPermissionsDeleted(List<IOlapSchemasPermission> schemasPermissions)
	{
		for(OlapEngineSchemaManager manager : this.schemas.values())
		{
			manager.onSchemasPermissionsDeleted(schemasPermissions);
		}
	}
}
