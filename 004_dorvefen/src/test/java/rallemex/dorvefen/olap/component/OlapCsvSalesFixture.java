package rallemex.dorvefen.olap.component;

import jakarta.xml.bind.JAXBContext;
import org.apache.commons.io.FileUtils;
import rallemex.common.classes.CdInactiveClassRepository;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.dorvefen.authorization.permissions.service.OlapNotEnabledRolePermissionsService;
import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryDataSource;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.cluster.master.request.M_NoCancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_NoTimeoutRequestManager;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.housekeeper.M_DefaultHouseKeeper;
import rallemex.dorvefen.info.OlapMissingLixContent;
import rallemex.dorvefen.notification.OlapNotificationNopService;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.runtime.OlapRuntimeFactory;
import rallemex.dorvefen.tenants.OlapTenantManager;

import java.io.File;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A temp-dir engine set up the way the server sets up its engine component (missing licence, no
 * access rights), and one schema "Sales" read from a CSV file: dimension Geo with the hierarchies Geo
 * (Region > City) and Region (Region), measure Amount (sum). Built once and shared by the tests.
 */
public final class OlapCsvSalesFixture {

	public static final String SCHEMA = "Sales";
	public static final String CUBE = "Sales";

	// Region, City, Amount: Europe 35 (Paris 15, Berlin 20), America 37 (NYC 30, Lima 7), all 72.
	static final String CSV = "Region,City,Amount\n" +
			"Europe,Paris,10\n" +
			"Europe,Berlin,20\n" +
			"Europe,Paris,5\n" +
			"America,NYC,30\n" +
			"America,Lima,7\n";

	// The engine properties that have no default value.
	public static final String ENGINE_PROPERTIES =
			"<olapEngineSimultaneousRequestCount>4</olapEngineSimultaneousRequestCount>" +
			"<activeLoadCount>2</activeLoadCount>" +
			"<loadReadingThreadCount>0</loadReadingThreadCount>" +
			"<loadReadingQueueSize>16</loadReadingQueueSize>" +
			"<loadReadingRowBatch>1000</loadReadingRowBatch>" +
			"<loadProcessingThreadCount>0</loadProcessingThreadCount>" +
			"<loadProcessingQueueSize>16</loadProcessingQueueSize>" +
			"<factFileSize>10000000</factFileSize>" +
			"<factFileBufferSize>65536</factFileBufferSize>" +
			"<cleanerActive>false</cleanerActive>" +
			"<cleanerDelay>60</cleanerDelay>" +
			"<cleanerFileCount>-1</cleanerFileCount>" +
			"<maxBufferSizeForCachingIterator>1000</maxBufferSizeForCachingIterator>" +
			"<duplicatedSolveOrderError>false</duplicatedSolveOrderError>" +
			"<excelFixDotMembers>false</excelFixDotMembers>" +
			"<excelFixFilterHelperSet>false</excelFixFilterHelperSet>" +
			"<excelFixXsdLong>false</excelFixXsdLong>" +
			"<mdxEvalUnknownMemberError>true</mdxEvalUnknownMemberError>" +
			"<toStrMaxSize>10000</toStrMaxSize>" +
			"<calcMemberMaxEvaluationFrameStackSize>256</calcMemberMaxEvaluationFrameStackSize>" +
			"<calcMemberDefinedUniqueName>false</calcMemberDefinedUniqueName>" +
			"<functionMaxEvaluationFrameStackSize>256</functionMaxEvaluationFrameStackSize>" +
			"<localeIdentifier>Neutral</localeIdentifier>" +
			"<visualMode>NON_VISUAL_TOTAL</visualMode>" +
			"<visualTotalsIntermediateMembers>false</visualTotalsIntermediateMembers>" +
			"<drillthroughDefaultMaxRows>1000</drillthroughDefaultMaxRows>" +
			"<compactSetInSubSelect>false</compactSetInSubSelect>" +
			"<maxTablePartitionCount>-1</maxTablePartitionCount>" +
			"<maxUnresolvedRowsCount>1000</maxUnresolvedRowsCount>";

	/**
	 * Shared engine built on first call to get(). The create* methods never store into it, so each
	 * of their engines has its own temp dir and is not shared.
	 */
	private static OlapCsvSalesFixture instance;

	public final File root;
	public final File schemaFile;
	public final OlapEngineComponent engine;
	public final OlapEngineApplicationContext applicationContext;

	/**
	 * Synchronized so that test classes calling get() at the same time build only one engine.
	 */
	public static synchronized OlapCsvSalesFixture get() throws Exception {
		if (instance == null) {
			instance = new OlapCsvSalesFixture(false, false);
		}
		return instance;
	}

	/**
	 * Another engine of its own (own temp dir and schema "Sales"), with the backup manager container
	 * the server builds past the licence check of the backup.
	 */
	public static OlapCsvSalesFixture createBehindBackupLicenceCheck() throws Exception {
		return new OlapCsvSalesFixture(true, false);
	}

	/**
	 * Another engine of its own as the server builds it past the licence check of multi-tenant: the
	 * tenants file of data/tenants lists acme, whose home is data/tenantsData/acme.
	 */
	public static OlapCsvSalesFixture createBehindMultiTenantLicenceCheck() throws Exception {
		return new OlapCsvSalesFixture(false, true);
	}

	/**
	 * The steps run in order. Directories and system properties come first, then the server's
	 * start-up registrations, the engine, the application context that takes the engine, and
	 * finally the schema written and loaded through that engine.
	 */
	private OlapCsvSalesFixture(boolean backupAvailable, boolean multiTenant) throws Exception {
		root = Files.createTempDirectory("dorvefen-csv-").toFile();
		// The temp dir is removed only when the JVM exits, not after the tests, so every fixture's
		// directory stays until then.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(root)));
		File data = new File(root, "data");
		File install = new File(root, "install");
		// These names must match the paths given in readDirectories; a directory added to one list
		// must be added to the other.
		for (String dir : new String[]{"tmp", "plugins", "cubes", "schema-data", "offline", "builder", "mdx-queries", "roles", "users",
				"web-pub", "docs-repository", "scheduler", "backup", "gvi-services", "csv"}) {
			new File(data, dir).mkdirs();
		}
		new File(install, "plugins").mkdirs();
		// The tenants file lists one tenant, acme, with directory 'acme'. That directory lies
		// under tenantsData, which readDirectories gives as multiTenantDirectory only in this
		// mode.
		if (multiTenant) {
			new File(data, "tenantsData/acme/cubes").mkdirs();
			new File(data, "tenants").mkdirs();
			Files.writeString(new File(new File(data, "tenants"), "dorveFenTenants.icc-tenants").toPath(),
					"<tenants><tenant uuid='t1' name='acme' directory='acme'/></tenants>", StandardCharsets.UTF_8);
		}
		// System properties are JVM-wide: each new fixture repoints both at its own root, so after
		// a create* call they no longer name the shared engine's directories.
		System.setProperty("dorveFen.install.dir", install.getAbsolutePath());
		System.setProperty("dorveFen.data.dir", data.getAbsolutePath());

		File csvDir = new File(data, "csv");
		// Written before writeSchema and the load, since the load reads this file.
		Files.writeString(new File(csvDir, "sales.csv").toPath(), CSV, StandardCharsets.UTF_8);

		// the start-up steps of the server that the engine relies on
		CdLanguageIdentifierHelper.setup();
		OlapBuilderSchemaDefFactoryJaxbHelper.registerJaxbListeners();
		OlapScalarOperators.register();
		OlapIntrinsicMemberProperties.register();

		final OlapRuntime runtime = OlapRuntimeFactory.create();
		// The tenant directories appear in the configuration only when multiTenant is set,
		// matching the tenant manager below, which gets a tenants directory only then.
		final OlapDirectories directories = OlapDirectories.create(runtime, multiTenant, readDirectories(data, multiTenant));
		final OlapEngineComponentConfiguration configuration = (OlapEngineComponentConfiguration) JAXBContext.newInstance(OlapEngineComponentConfiguration.class)
				.createUnmarshaller().unmarshal(new StringReader("<olapEngineComponentConfiguration><olapProperties>" + ENGINE_PROPERTIES + "</olapProperties></olapEngineComponentConfiguration>"));
		final OlapUserDefinedProperties userDefinedProperties = new OlapUserDefinedProperties();
		// Validated after unmarshalling, against an empty set of user-defined properties.
		configuration.validate(userDefinedProperties);

		final OlapMissingLixContent lix = OlapMissingLixContent.instance();
		final OlapBuilderTableExecutorPool builderTableExecutorPool = new OlapBuilderTableExecutorPool();
		final OlapFunctionRepository functionRepository = new OlapFunctionRepository();
		engine = new OlapEngineComponent(lix, configuration, null, new GviServiceManager(), runtime, directories, functionRepository, new CdInactiveClassRepository(),
				builderTableExecutorPool, multiTenant);

		final DorveFenRequestStatusManager requestStatusManager = new DorveFenRequestStatusManager(M_NoCancellingRequestManager.INSTANCE, M_NoTimeoutRequestManager.INSTANCE);
		final OlapCacheManager cacheManager = new OlapCacheManager(engine);
		// Both MDX concurrency flags come from the missing-licence content, as on the server.
		final OlapMdxExecutorsManager mdxExecutorsManager = new OlapMdxExecutorsManager(lix.isSimultaneousMdxQueryAvailable(), lix.isMultithreadedMdxQueryAvailable(),
				configuration.getMdxEvalConfiguration());
		// The backup container is enabled either by the flag of createBehindBackupLicenceCheck or
		// by the licence content. With the shared engine only the licence content decides.
		applicationContext = new OlapEngineApplicationContext(new OlapClusterConfiguration(false), multiTenant,
				new OlapTenantManager(runtime, multiTenant ? directories.getTenantsDirectory__() : null), false, false,
				new OlapNotificationNopService(), runtime, null, directories, userDefinedProperties, new OlapNotEnabledRolePermissionsService(),
				new MapServiceConfiguration(), cacheManager, engine, mdxExecutorsManager, requestStatusManager,
				new M_BackupManagerContainer(backupAvailable || lix.isBackupAvailable(), configuration.getBackupConfiguration()), new M_DefaultHouseKeeper());

		schemaFile = new File(new File(data, "cubes"), SCHEMA + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
		// Needs the engine first: the schema is written with the persistent classes of the
		// engine's builder repository.
		writeSchema(engine.getBuilderMetaInformationRepository(), csvDir, schemaFile);

		final OlapEngineRequestContext context = newRequestContext();
		// The load runs inside the constructor, so get() only hands out a fixture whose Sales
		// schema load has already run.
		new OlapLoadSchemaHelper(context).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false));
	}

	/**
	 * Writes the CSV file and the definition of another schema of the tests (its CSV directory
	 * written as $CSV) and loads it as the load command does.
	 */
	public void loadSchema(String schemaName, String csvFile, String csv, String schemaXml) throws Exception {
		File data = new File(root, "data");
		File csvDir = new File(data, "csv");
		// A file of the same name is overwritten. The S3 test writes sales.csv again with the same
		// CSV, so Sales keeps its rows.
		Files.writeString(new File(csvDir, csvFile).toPath(), csv, StandardCharsets.UTF_8);
		File file = new File(new File(data, "cubes"), schemaName + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
		// Every literal $CSV in the definition becomes the absolute CSV directory; nothing else is
		// substituted.
		Files.writeString(file.toPath(), schemaXml.replace("$CSV", csvDir.getAbsolutePath()), StandardCharsets.UTF_8);
		new OlapLoadSchemaHelper(newRequestContext()).loadSchema(new OlapEngineLoadSchemaParams(file, false, -1, -1, OlapEngineOfflineMode.OFF, null, false));
	}

	/**
	 * Each call makes a new session, "test-session", with an anonymous principal and a fresh UX
	 * request id. The Shop test relies on that principal having no locale.
	 */
	public OlapEngineRequestContext newRequestContext() {
		final OlapEngineSessionContext session = new OlapEngineSessionContext(applicationContext, false, "test-session", new OlapAnonymousPrincipal());
		return new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UX), false);
	}

	/**
	 * Each path is the data directory plus "/" and the name used when the constructor creates the
	 * directories.
	 */
	private static OlapDirectoriesConfiguration readDirectories(File data, boolean multiTenant) throws Exception {
		final String d = data.getAbsolutePath();
		final String xml = "<directories>" +
				"<dataDirectory value='" + d + "'/>" +
				"<tmpDirectory value='" + d + "/tmp'/>" +
				"<pluginsDirectory value='" + d + "/plugins'/>" +
				"<cubesDirectory value='" + d + "/cubes'/>" +
				"<schemaDataDirectory value='" + d + "/schema-data'/>" +
				"<offlineDirectory value='" + d + "/offline'/>" +
				"<builderDirectory value='" + d + "/builder'/>" +
				"<mdxQueriesDirectory value='" + d + "/mdx-queries'/>" +
				"<rolesDirectory value='" + d + "/roles'/>" +
				"<usersDirectory value='" + d + "/users'/>" +
				"<webPubDirectory value='" + d + "/web-pub'/>" +
				"<docsRepositoryDirectory value='" + d + "/docs-repository'/>" +
				"<schedulerDirectory value='" + d + "/scheduler'/>" +
				"<backupDirectory value='" + d + "/backup'/>" +
				"<gviServiceDirectory value='" + d + "/gvi-services'/>" +
				(multiTenant ? "<tenantsDirectory value='" + d + "/tenants'/><multiTenantDirectory value='" + d + "/tenantsData'/>" : "") +
				"</directories>";
		return (OlapDirectoriesConfiguration) JAXBContext.newInstance(OlapDirectoriesConfiguration.class).createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/**
	 * The schema definition, written to its XML file by the builder's own JAXB helper.
	 */
	private static void writeSchema(OlapBuilderMetaInformationRepository repository, File csvDir, File schemaFile) throws Exception {
		// Named "CSV", like the data sources in the tests' own XML schemas.
		final OlapBuilderDirectoryDataSource ds = new OlapBuilderDirectoryDataSource("CSV", csvDir.getAbsolutePath());
		final OlapBuilderCSVDataTable table = new OlapBuilderCSVDataTable("sales.csv");
		final List<OlapBuilderDataColumn> columns = new ArrayList<>();
		for (Object column : OlapBuilderDataColumn.createStringColumns("Region", "City")) {
			columns.add((OlapBuilderDataColumn) column);
		}
		final OlapBuilderDataColumn amount = OlapBuilderDataColumn.createDoubleColumn("Amount");
		// Amount is the third CSV field, index 2 counting from 0.
		amount.setIndex(2);
		columns.add(amount);
		table.addColumns(columns);
		ds.addTable(table);

		final OlapBuilderHierarchyLevel region = new OlapBuilderHierarchyLevel("Region", table.getSelectedColumn("Region"));
		final OlapBuilderHierarchyLevel city = new OlapBuilderHierarchyLevel("City", table.getSelectedColumn("City"));
		final OlapBuilderMultiLevelHierarchy geo = new OlapBuilderMultiLevelHierarchy("Geo", true, OlapBuilderAllLevelParsedDefinition.create(null, "World"), region, city);
		// A separate level object over the same Region column, for the one-level Region hierarchy.
		final OlapBuilderHierarchyLevel regionOnly = new OlapBuilderHierarchyLevel("Region", table.getSelectedColumn("Region"));
		final OlapBuilderMultiLevelHierarchy regions = new OlapBuilderMultiLevelHierarchy("Region", false, OlapBuilderAllLevelParsedDefinition.create(null, "All Regions"), regionOnly);
		final IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> geoDim = OlapBuilderBaseDimension.createMultiLevelDimension(table, "Geo", "Sales.Geo", geo, regions);

		final OlapBuilderFacts facts = new OlapBuilderFacts(table, new OlapBuilderMeasure("Amount", OlapAggregationType.SUM, table.getSelectedColumn("Amount")));
		// Facts join Geo through City, the leaf of the Geo hierarchy. Both Paris rows are Europe,
		// so Paris totals 15.
		facts.addLink(geoDim, new OlapBuilderDataViewLinks(table.getSelectedColumn("City"), table.getSelectedColumn("City")));

		final OlapBuilderSchema schema = new OlapBuilderSchema(SCHEMA, null, null, false, false);
		schema.addDataSource(ds);
		schema.addDimension(geoDim);
		schema.addCube(new OlapBuilderCube(CUBE, null, facts));

		try (Writer writer = Files.newBufferedWriter(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, new OlapBuilderSchemaDefFactory(schema), repository.getPersistentClasses());
		}
	}

	/**
	 * In-memory service configuration that starts empty. Unknown names give null from the map.
	 */
	private static final class MapServiceConfiguration implements IOlapServiceConfiguration {
		private final Map<String, Object> properties = new HashMap<>();

		@Override
		public List<String> getConfigurationProperties() {
			// A copy of the keys, so changing the returned list leaves the properties unchanged.
			return new ArrayList<>(properties.keySet());
		}

		@Override
		public Object getConfigurationProperty(String name) {
			return properties.get(name);
		}

		@Override
		public void setConfigurationProperty(String name, Object value) {
			properties.put(name, value);
		}
	}
}
