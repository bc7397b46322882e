package rallemex.dorvefen.builder.googleapi;

import com.google.gson.JsonObject;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import rallemex.common.classes.CdInactiveClassRepository;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.dorvefen.authorization.permissions.service.OlapNotEnabledRolePermissionsService;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.dorvefen.builder.googleapi.analytics.datasource.OlapBuilderGoogleAnalyticsDataSource;
import rallemex.dorvefen.builder.googleapi.analytics.datasource.OlapBuilderGoogleAnalyticsGenericDataTable;
import rallemex.dorvefen.builder.googleapi.analytics.datasource.OlapBuilderGoogleAnalyticsPredefinedDataTable;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryDataSource;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryDataTable;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryStatementDataTable;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleCsvDataSource;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleSpreadsheetDataSource;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleSpreadsheetDataTable;
import rallemex.dorvefen.builder.googleapi.ga4.datasource.OlapBuilderGoogleAnalytics4DataSource;
import rallemex.dorvefen.builder.googleapi.ga4.datasource.OlapBuilderGoogleAnalytics4DataTable;
import rallemex.dorvefen.builder.googleapi.searchconsole.datasource.OlapBuilderGoogleSearchConsole4DataSource;
import rallemex.dorvefen.builder.googleapi.searchconsole.datasource.OlapBuilderGoogleSearchConsole4DataTable;
import rallemex.dorvefen.builder.googleapi.storage.datasource.OlapBuilderGoogleStorageDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.cluster.master.request.M_NoCancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_NoTimeoutRequestManager;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.housekeeper.M_DefaultHouseKeeper;
import rallemex.dorvefen.info.OlapMissingLixContent;
import rallemex.dorvefen.notification.OlapNotificationNopService;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.runtime.OlapRuntimeFactory;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.stubs.google.GoogleApiStub;

import java.io.File;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Google API replacement (stubs/google) started on the rows of google-stub-data.txt, the Google clients pointed at
 * it, and a service-account key file made for it with a fresh RSA key pair; a temp-dir engine (missing licence, no
 * access rights) whose request context reads the tables, and that loads schemas of the 005 data sources.
 */
final class OlapGoogleStubFixture {

	static final String KEY_FILE = "google/service-account.json";
	static final String ACCOUNT = "reader@demo-project.iam.gserviceaccount.com";

	/// the engine properties that have no default value (sequential loading)
	private static final String ENGINE_PROPERTIES = "<localeIdentifier>Neutral</localeIdentifier><visualMode>NON_VISUAL_TOTAL</visualMode>"
			+ "<maxTablePartitionCount>-1</maxTablePartitionCount><maxUnresolvedRowsCount>1000</maxUnresolvedRowsCount>"
			+ "<drillthroughDefaultMaxRows>1000</drillthroughDefaultMaxRows><toStrMaxSize>1000</toStrMaxSize><activeLoadCount>1</activeLoadCount>"
			+ "<loadReadingThreadCount>0</loadReadingThreadCount><loadReadingQueueSize>10</loadReadingQueueSize><loadReadingRowBatch>100</loadReadingRowBatch>"
			+ "<loadProcessingThreadCount>0</loadProcessingThreadCount><loadProcessingQueueSize>10</loadProcessingQueueSize>"
			+ "<factFileSize>1000000</factFileSize><factFileBufferSize>65536</factFileBufferSize><cleanerActive>false</cleanerActive>"
			+ "<cleanerDelay>60</cleanerDelay><cleanerFileCount>-1</cleanerFileCount><olapEngineSimultaneousRequestCount>-1</olapEngineSimultaneousRequestCount>"
			+ "<calcMemberMaxEvaluationFrameStackSize>1000</calcMemberMaxEvaluationFrameStackSize>"
			+ "<functionMaxEvaluationFrameStackSize>1000</functionMaxEvaluationFrameStackSize><maxBufferSizeForCachingIterator>1000</maxBufferSizeForCachingIterator>"
			+ "<mdxEvalUnknownMemberError>true</mdxEvalUnknownMemberError><calcMemberDefinedUniqueName>false</calcMemberDefinedUniqueName>"
			+ "<duplicatedSolveOrderError>false</duplicatedSolveOrderError><compactSetInSubSelect>false</compactSetInSubSelect>"
			+ "<visualTotalsIntermediateMembers>false</visualTotalsIntermediateMembers><excelFixDotMembers>false</excelFixDotMembers>"
			+ "<excelFixFilterHelperSet>false</excelFixFilterHelperSet><excelFixXsdLong>false</excelFixXsdLong>";

	/// the schema model classes of 005, registered as the builder plugins' classes are
	private static final Class<?>[] BUILDER_CLASSES = {OlapBuilderGoogleBigqueryDataSource.class, OlapBuilderGoogleBigqueryDataTable.class,
			OlapBuilderGoogleBigqueryStatementDataTable.class, OlapBuilderGoogleSpreadsheetDataSource.class, OlapBuilderGoogleSpreadsheetDataTable.class,
			OlapBuilderGoogleCsvDataSource.class, OlapBuilderGoogleStorageDataSource.class, OlapBuilderGoogleAnalyticsDataSource.class,
			OlapBuilderGoogleAnalyticsGenericDataTable.class, OlapBuilderGoogleAnalyticsPredefinedDataTable.class, OlapBuilderGoogleAnalytics4DataSource.class,
			OlapBuilderGoogleAnalytics4DataTable.class, OlapBuilderGoogleSearchConsole4DataSource.class, OlapBuilderGoogleSearchConsole4DataTable.class};

	private static OlapGoogleStubFixture instance;

	final GoogleApiStub stub;
	final OlapEngineRequestContext context;
	/// the absolute path of the key file (the GA4 and Search Console connections read the path as it is given)
	final String keyPath;
	private final File cubes;

	static synchronized OlapGoogleStubFixture get() throws Exception {
		if (instance == null) {
			instance = new OlapGoogleStubFixture();
		}
		return instance;
	}

	private OlapGoogleStubFixture() throws Exception {
		stub = GoogleApiStub.start(Path.of(OlapGoogleStubFixture.class.getResource("google-stub-data.txt").toURI()));
		System.setProperty(OlapBuilderGoogleApiConnection.ROOT_URL_PROPERTY, stub.getRootUrl());

		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair pair = generator.generateKeyPair();
		stub.addServiceAccount(ACCOUNT, pair.getPublic());

		final JsonObject key = new JsonObject();
		key.addProperty("type", "service_account");
		key.addProperty("project_id", "demo-project");
		key.addProperty("private_key_id", "test-key-1");
		key.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n");
		key.addProperty("client_email", ACCOUNT);
		key.addProperty("client_id", "100000000000000000001");
		key.addProperty("token_uri", stub.getTokenUri());

		final File data = Files.createTempDirectory("dorvefen-google-").toFile();
		final File keyFile = new File(data, KEY_FILE);
		keyFile.getParentFile().mkdirs();
		Files.writeString(keyFile.toPath(), key.toString(), StandardCharsets.UTF_8);
		keyPath = keyFile.getAbsolutePath();
		cubes = new File(data, "cubes");
		context = newEngineRequestContext(data);

		// the start-up steps of the server that loading a schema relies on
		CdLanguageIdentifierHelper.setup();
		OlapBuilderSchemaDefFactoryJaxbHelper.registerJaxbListeners();
		OlapScalarOperators.register();
		OlapIntrinsicMemberProperties.register();
		for (Class<?> type : BUILDER_CLASSES) {
			repository().addPluginClass(type);
		}
	}

	private OlapBuilderMetaInformationRepository repository() {
		return context.getOlapEngineComponent().getBuilderMetaInformationRepository();
	}

	private static OlapEngineRequestContext newEngineRequestContext(File data) throws Exception {
		final StringBuilder directories = new StringBuilder("<directories><dataDirectory value='" + data + "'/>");
		for (String dir : new String[]{"tmp", "plugins", "cubes", "schemaData", "offline", "builder", "mdxQueries", "roles", "users", "webPub",
				"docsRepository", "scheduler", "backup", "gviService"}) {
			new File(data, dir).mkdirs();
			directories.append("<").append(dir).append("Directory value='").append(new File(data, dir)).append("'/>");
		}
		directories.append("</directories>");
		System.setProperty("dorveFen.install.dir", data.getAbsolutePath());
		System.setProperty("dorveFen.data.dir", data.getAbsolutePath());

		final OlapRuntime runtime = OlapRuntimeFactory.create();
		final OlapDirectories olapDirectories = OlapDirectories.create(runtime, false, (OlapDirectoriesConfiguration) JAXBContext
				.newInstance(OlapDirectoriesConfiguration.class).createUnmarshaller().unmarshal(new StringReader(directories.toString())));
		final OlapEngineComponentConfiguration configuration = (OlapEngineComponentConfiguration) JAXBContext.newInstance(OlapEngineComponentConfiguration.class)
				.createUnmarshaller().unmarshal(new StringReader("<olapEngineComponentConfiguration><olapProperties>" + ENGINE_PROPERTIES + "</olapProperties></olapEngineComponentConfiguration>"));
		final OlapUserDefinedProperties userDefinedProperties = new OlapUserDefinedProperties();
		configuration.validate(userDefinedProperties);

		final OlapMissingLixContent lix = OlapMissingLixContent.instance();
		final OlapEngineComponent engine = new OlapEngineComponent(lix, configuration, null, new GviServiceManager(), runtime, olapDirectories, new OlapFunctionRepository(),
				new CdInactiveClassRepository(), new OlapBuilderTableExecutorPool(), false);
		final OlapEngineApplicationContext applicationContext = new OlapEngineApplicationContext(new OlapClusterConfiguration(false), false,
				new OlapTenantManager(runtime), false, false, new OlapNotificationNopService(), runtime, null, olapDirectories, userDefinedProperties,
				new OlapNotEnabledRolePermissionsService(), new ServiceConfiguration(), new OlapCacheManager(engine), engine,
				new OlapMdxExecutorsManager(lix.isSimultaneousMdxQueryAvailable(), lix.isMultithreadedMdxQueryAvailable(), configuration.getMdxEvalConfiguration()),
				new DorveFenRequestStatusManager(M_NoCancellingRequestManager.INSTANCE, M_NoTimeoutRequestManager.INSTANCE),
				new M_BackupManagerContainer(lix.isBackupAvailable(), configuration.getBackupConfiguration()), new M_DefaultHouseKeeper());
		final OlapEngineSessionContext session = new OlapEngineSessionContext(applicationContext, false, "google-test", new OlapAnonymousPrincipal());
		return new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UX), false);
	}

	/**
	 * The names of the tables that the data source discovers.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	List<String> discoverTableNames(OlapBuilderBaseDataSource dataSource) {
		final OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool();
		try {
			return dataSource.discoverAllTablesNames(pool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource), false, null);
		} finally {
			pool.close();
		}
	}

	/**
	 * Discovers the columns of the table through its data source, then reads its rows (the values of its selected columns).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	List<List<Object>> read(IOlapBuilderDataSource dataSource, OlapBuilderBaseDataTable table) {
		final OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool();
		try {
			final IOlapBuilderConnection connection = pool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource);
			table.addColumns(table.discoverAllColumns(context.asRuntimeContext(), connection, new OlapBuilderErrorManager()));
			pool.releaseOpenedConnection(connection);

			final List<List<Object>> rows = new ArrayList<>();
			OlapBuilderTableHelper.readTabularData(context, null, pool, null, table, row -> {
				final List<Object> values = new ArrayList<>();
				for (Object column : table.getSelectedColumns()) {
					values.add(row.getJavaNativeDataValue((IOlapBuilderDataColumnDef) column));
				}
				return rows.add(values);
			});
			return rows;
		} finally {
			pool.close();
		}
	}

	/**
	 * The data source of its schema XML element (as the builder saves it), its tables in it.
	 */
	@SuppressWarnings("unchecked")
	<T extends OlapBuilderBaseDataSource<?>> T dataSource(String xml) throws Exception {
		final Unmarshaller unmarshaller = JAXBContext.newInstance(repository().getPersistentClasses()).createUnmarshaller();
		unmarshaller.setListener(new Unmarshaller.Listener() {
			@Override
			public void afterUnmarshal(Object target, Object parent) {
				if (target instanceof IOlapBuilderJaxbListener listener) {
					listener.afterUnmarshal();
				}
			}
		});
		final T ds = (T) unmarshaller.unmarshal(new StringReader(xml));
		for (IOlapBuilderDataTableDef table : ds.getTables()) {
			table.setDataSource(ds);
		}
		return ds;
	}

	/**
	 * The first table of the data source, its columns discovered through an opened connection, as the builder's UI
	 * does when a table is created.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	OlapBuilderBaseDataTable<?> discover(OlapBuilderBaseDataSource dataSource) {
		final OlapBuilderBaseDataTable table = (OlapBuilderBaseDataTable) dataSource.getTables().get(0);
		final OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool();
		try {
			final IOlapBuilderConnection connection = pool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource);
			table.addColumns(table.discoverAllColumns(context.asRuntimeContext(), connection, new OlapBuilderErrorManager()));
			pool.releaseOpenedConnection(connection);
		} finally {
			pool.close();
		}
		return table;
	}

	/**
	 * A schema of the cube "Sales" over the first table of the data source (its columns discovered), as the builder
	 * makes it: a dimension "Dim" of one level from the column dimension, the measure "Amount", the sum of the column
	 * measure. Written to its file by the builder's JAXB helper, then loaded.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	void load(String schemaName, OlapBuilderBaseDataSource dataSource, String dimension, String measure) throws Exception {
		final OlapBuilderBaseDataTable table = (OlapBuilderBaseDataTable) dataSource.getTables().get(0);
		final OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel("Dim", table.getSelectedColumn(dimension));
		final OlapBuilderMultiLevelHierarchy hierarchy = new OlapBuilderMultiLevelHierarchy("Dim", true, OlapBuilderAllLevelParsedDefinition.create(null, "All"), level);
		final IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> dim = OlapBuilderBaseDimension.createMultiLevelDimension(table, "Dim", "Sales.Dim", hierarchy);
		final OlapBuilderFacts facts = new OlapBuilderFacts(table, new OlapBuilderMeasure("Amount", OlapAggregationType.SUM, table.getSelectedColumn(measure)));
		facts.addLink(dim, new OlapBuilderDataViewLinks(table.getSelectedColumn(dimension), table.getSelectedColumn(dimension)));
		final OlapBuilderSchema schema = new OlapBuilderSchema(schemaName, null, null, false, false);
		schema.addDataSource(dataSource);
		schema.addDimension(dim);
		schema.addCube(new OlapBuilderCube("Sales", null, facts));

		final File schemaFile = new File(cubes, schemaName + ".icc.xml");
		try (Writer writer = Files.newBufferedWriter(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, new OlapBuilderSchemaDefFactory(schema), repository().getPersistentClasses());
		}
		new OlapLoadSchemaHelper(context).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false));
	}

	/**
	 * The answer of "SELECT [Measures].[Amount] ON 0, [Dim].[Dim].[Dim].AllMembers ON 1 FROM [Sales]" on the schema:
	 * "member=amount" for each row.
	 */
	List<String> amountsByMember(String schemaName) {
		final OlapSchema schema = context.getOlapEngineComponent().getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, schemaName);
		final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		final OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement(schemaName,
				"SELECT [Measures].[Amount] ON 0, [Dim].[Dim].[Dim].AllMembers ON 1 FROM [Sales]", null);
		final OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		if (result.isError()) {
			throw new AssertionError(result.getException());
		}
		final OlapResSelectStatementDataSet select = (OlapResSelectStatementDataSet) result;
		final List<String> amounts = new ArrayList<>();
		final List<OlapTuple> rows = select.getRowAxis().getTuples();
		for (int row = 0; row < rows.size(); row++) {
			final OlapResCell cell = select.getCells().getCell(row);
			amounts.add(rows.get(row).getMember(0).getName(context.getNameContext()) + "="
					+ (cell.isEmpty() ? null : ((IOlapNumeric) cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue()));
		}
		return amounts;
	}

	/**
	 * "name TYPE [table type]" of each selected column
	 */
	static List<String> columns(OlapBuilderBaseDataTable<?> table) {
		final List<String> columns = new ArrayList<>();
		for (IOlapBuilderDataColumnDef column : table.getSelectedColumns()) {
			columns.add((column.getName() + " " + column.getType() + " " + (column.getTableType() == null ? "" : column.getTableType())).trim());
		}
		return columns;
	}

	private static final class ServiceConfiguration implements IOlapServiceConfiguration {
		private final Map<String, Object> properties = new HashMap<>();

		@Override
		public List<String> getConfigurationProperties() {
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
