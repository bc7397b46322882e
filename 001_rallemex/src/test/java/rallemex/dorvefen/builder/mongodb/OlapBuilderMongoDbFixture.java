package rallemex.dorvefen.builder.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import rallemex.common.classes.CdInactiveClassRepository;
import rallemex.dorvefen.authorization.permissions.service.OlapNotEnabledRolePermissionsService;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.distinct.OlapBuilderMongoDbDistinctDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.find.OlapBuilderMongoDbFindDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.mapreduce.OlapBuilderMongoDbMapReduceDataTable;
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
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * An in-memory MongoDB server on a loopback port holding the "sales" collection, and a temp-dir
 * engine (set up as the server sets up its engine component) for the builder contexts that read
 * the tables. Started once and shared by the tests.
 */
public final class OlapBuilderMongoDbFixture {

	public static final String DB = "shop";
	public static final String SALES = "sales";
	public static final String EVENTS = "events";
	/**
	 * 24 hex digits each, as ObjectId requires. They are used as the _id of the two events.
	 */
	public static final String EVENT_ID_1 = "5f43a1b2c3d4e5f6a7b8c9d0";
	public static final String EVENT_ID_2 = "5f43a1b2c3d4e5f6a7b8c9d1";
	/**
	 * The seconds equal DATE_1 / 1000, and the increment is 7. Both events carry this value.
	 */
	public static final BsonTimestamp STAMP = new BsonTimestamp(1614834367, 7);

	/**
	 * 2021-03-04T05:06:07Z, the date of the first sale.
	 */
	public static final long DATE_1 = 1614834367000L;
	/**
	 * One day later: 86,400,000 ms is 24 h.
	 */
	public static final long DATE_2 = DATE_1 + 86_400_000L;

	/**
	 * One server and engine for every test class in the JVM. Tests never stop it.
	 */
	private static OlapBuilderMongoDbFixture instance;

	public final MongoServer server;
	public final int port;
	public final File dataDir;
	public final OlapEngineApplicationContext applicationContext;

	/**
	 * Synchronized so that test classes starting in parallel still create a single server.
	 */
	public static synchronized OlapBuilderMongoDbFixture get() throws Exception {
		if (instance == null) {
			instance = new OlapBuilderMongoDbFixture();
		}
		return instance;
	}

	private OlapBuilderMongoDbFixture() throws Exception {
		// The port is read from the bound address, not fixed in advance.
		server = new MongoServer(new MemoryBackend());
		final InetSocketAddress address = server.bind();
		port = address.getPort();
		// The fixture is never closed by the tests, so the server is stopped when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.shutdownNow();
			} catch (Throwable ignored) {
				// the test class loader may be closed already
			}
		}));
		// Runs after bind, because the client connects to the bound port.
		insertDocuments();
		// The data dir is "data" under a fresh temp dir; createApplicationContext puts "install"
		// beside it.
		dataDir = new File(Files.createTempDirectory("dorvefen-mongodb-").toFile(), "data");
		applicationContext = createApplicationContext(dataDir);
	}

	/**
	 * Three sales: strings, an int, a double, a long, a date, a nested document (customer) and an
	 * array of strings (tags); the third has no tags and a null city. Two events: object ids,
	 * booleans, decimals, an array of documents, an array of arrays, an empty array, regular
	 * expressions, binaries and timestamps.
	 */
	private void insertDocuments() {
		// The client is closed once the documents are inserted.
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
			final MongoCollection<Document> sales = client.getDatabase(DB).getCollection(SALES);
			sales.insertMany(Arrays.asList(
					sale(1, "Paris", 10, 2.5, DATE_1, "Ann", 30, Arrays.asList("new", "web")),
					sale(2, "Berlin", 20, 4.0, DATE_2, "Bob", 40, Arrays.asList("web")),
					sale(3, null, 5, 1.25, DATE_2, "Ann", 30, null)
			));
			// The events differ in shape: an empty versus non-empty note, an empty versus
			// three-byte binary, and a pattern with versus without flags.
			client.getDatabase(DB).getCollection(EVENTS).insertMany(Arrays.asList(
					new Document("_id", new ObjectId(EVENT_ID_1)).append("name", "Zoë – ünïcode").append("ok", true)
							.append("amount", Decimal128.parse("12.5"))
							.append("lines", Arrays.asList(new Document("sku", "a").append("qty", 1), new Document("sku", "b").append("qty", 2)))
							.append("matrix", Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3))).append("empty", Arrays.asList()).append("note", "x")
							.append("pattern", new BsonRegularExpression("^a.b", "i")).append("blob", new Binary(new byte[]{1, 2, 3})).append("stamp", STAMP),
					new Document("_id", new ObjectId(EVENT_ID_2)).append("name", "second").append("ok", false)
							.append("amount", Decimal128.parse("0.25"))
							.append("lines", Arrays.asList(new Document("sku", "c").append("qty", 3)))
							.append("matrix", Arrays.asList(Arrays.asList(4))).append("empty", Arrays.asList()).append("note", "")
							.append("pattern", new BsonRegularExpression("x")).append("blob", new Binary(new byte[0])).append("stamp", STAMP)
			));
		}
	}

	/**
	 * total is quantity * 1000 as a long, for example 10 gives 10000L. The cast comes before the
	 * multiply. A null city is stored as a null field, while null tags leave the field out
	 * entirely.
	 */
	private static Document sale(int id, String city, int quantity, double price, long date, String name, int age, List<String> tags) {
		final Document sale = new Document("_id", id)
				.append("city", city)
				.append("quantity", quantity)
				.append("price", price)
				.append("total", (long) quantity * 1000)
				.append("date", new Date(date))
				.append("customer", new Document("name", name).append("age", age));
		if (tags != null) {
			sale.append("tags", tags);
		}
		return sale;
	}

	/**
	 * A form-based data source (server, port, database) read from its XML form in a schema file,
	 * with the given table elements inside it.
	 */
	public static OlapBuilderMongoDbDataSource dataSource(int port, String properties, String... tables) throws Exception {
		// Properties come first inside the data source element, followed by the table elements in
		// the given order.
		return dataSource("<mongoDB-DS name='mongo' serverName='127.0.0.1' portNumber='" + port + "' dbName='" + DB + "' compression='None'>"
				+ properties + String.join("", tables) + "</mongoDB-DS>");
	}

	public static OlapBuilderMongoDbDataSource dataSource(String xml) throws Exception {
		// Every table class is listed so that each table element unmarshals to its own type.
		final Unmarshaller unmarshaller = JAXBContext.newInstance(OlapBuilderMongoDbDataSource.class, OlapBuilderMongoDbFindDataTable.class,
				OlapBuilderMongoDbAggregateDataTable.class, OlapBuilderMongoDbDistinctDataTable.class, OlapBuilderMongoDbMapReduceDataTable.class).createUnmarshaller();
		// After each object is unmarshalled, those implementing IOlapBuilderJaxbListener get their
		// afterUnmarshal call.
		unmarshaller.setListener(new Unmarshaller.Listener() {
			@Override
			public void afterUnmarshal(Object target, Object parent) {
				if (target instanceof IOlapBuilderJaxbListener listener) {
					listener.afterUnmarshal();
				}
			}
		});
		final OlapBuilderMongoDbDataSource ds = (OlapBuilderMongoDbDataSource) unmarshaller.unmarshal(new StringReader(xml));
		// Every table is linked to the data source that holds it.
		for (IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> table : ds.getTables()) {
			table.setDataSource(ds);
		}
		return ds;
	}

	/**
	 * The table of the given XML element in a data source of the server, its columns discovered
	 * through an opened connection, as the builder's UI does when a table is created or refreshed.
	 */
	@SuppressWarnings("unchecked")
	public <T extends OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection>> T table(String tableXml) throws Exception {
		// The table of tableXml is the only one, at index 0.
		final OlapBuilderMongoDbDataSource ds = dataSource(port, "", tableXml);
		final T table = (T) ds.getTables().get(0);
		discover(ds, table);
		return table;
	}

	public void discover(OlapBuilderMongoDbDataSource ds, OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection> table) {
		table.setDataSource(ds);
		final OlapEngineRequestContext context = newRequestContext();
		final OlapBuilderMongoDbConnection connection = ds.createConnection(context.asRuntimeContext(), true);
		try {
			// Opened with open, not openForCheckConnection. The connection is closed in finally
			// even if discovery fails.
			connection.open(context.asRuntimeContext());
			final List<? extends IOlapBuilderDataColumnDef> columns = table.discoverAllColumns(context.asRuntimeContext(), connection, new OlapBuilderErrorManager(true));
			// Discovered columns are copied into a new list before being set.
			table.setAllColumns(new ArrayList<>(columns));
		} finally {
			connection.close();
		}
	}

	/**
	 * The rows of the table, each as the values of its selected columns, read the way the builder's
	 * UI previews a table.
	 */
	public List<List<Object>> rows(IOlapBuilderTabularDataDef table) {
		// Columns are read once up front; each row lists its values in this order.
		final List<IOlapBuilderDataColumnDef> columns = table.getSelectedColumns();
		final List<List<Object>> rows = new ArrayList<>();
		// A fresh pool per call, closed in finally.
		final OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
		try {
			OlapBuilderTableHelper.readTabularData(newRequestContext(), null, connectionPool, null, table, row -> {
				final List<Object> values = new ArrayList<>();
				for (IOlapBuilderDataColumnDef column : columns) {
					values.add(row.getJavaNativeDataValue(column));
				}
				// Adds are synchronized on the list so rows handed over from several reading
				// threads don't corrupt it. Row order is not fixed, which is why the tests sort
				// the rows.
				synchronized (rows) {
					rows.add(values);
				}
				return true;
			});
		} finally {
			connectionPool.close();
		}
		return rows;
	}

	public OlapEngineRequestContext newRequestContext() {
		// Each request gets a new session with an anonymous principal and a UX request id.
		final OlapEngineSessionContext session = new OlapEngineSessionContext(applicationContext, false, "test-session", new OlapAnonymousPrincipal());
		return new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UX), false);
	}

	private static OlapEngineApplicationContext createApplicationContext(File data) throws Exception {
		final File install = new File(data.getParentFile(), "install");
		// These names must match the ones readDirectories points the configuration at.
		for (String dir : new String[]{"tmp", "plugins", "cubes", "schema-data", "offline", "builder", "mdx-queries", "roles", "users",
				"web-pub", "docs-repository", "scheduler", "backup", "gvi-services"}) {
			new File(data, dir).mkdirs();
		}
		new File(install, "plugins").mkdirs();
		// These are set before the runtime is created and stay set JVM-wide for the rest of the
		// run.
		System.setProperty("dorveFen.install.dir", install.getAbsolutePath());
		System.setProperty("dorveFen.data.dir", data.getAbsolutePath());

		final OlapRuntime runtime = OlapRuntimeFactory.create();
		final OlapDirectories directories = OlapDirectories.create(runtime, false, readDirectories(data));
		// PROPERTIES is wrapped in the configuration's olapProperties element and validated before
		// the engine is built.
		final OlapEngineComponentConfiguration configuration = (OlapEngineComponentConfiguration) JAXBContext.newInstance(OlapEngineComponentConfiguration.class)
				.createUnmarshaller().unmarshal(new StringReader("<olapEngineComponentConfiguration><olapProperties>" + PROPERTIES + "</olapProperties></olapEngineComponentConfiguration>"));
		final OlapUserDefinedProperties userDefinedProperties = new OlapUserDefinedProperties();
		configuration.validate(userDefinedProperties);

		final OlapMissingLixContent lix = OlapMissingLixContent.instance();
		final OlapEngineComponent engine = new OlapEngineComponent(lix, configuration, null, null, runtime, directories, new OlapFunctionRepository(),
				new CdInactiveClassRepository(), new OlapBuilderTableExecutorPool(), false);
		final DorveFenRequestStatusManager requestStatusManager = new DorveFenRequestStatusManager(M_NoCancellingRequestManager.INSTANCE, M_NoTimeoutRequestManager.INSTANCE);
		final OlapMdxExecutorsManager mdxExecutorsManager = new OlapMdxExecutorsManager(lix.isSimultaneousMdxQueryAvailable(), lix.isMultithreadedMdxQueryAvailable(),
				configuration.getMdxEvalConfiguration());
		return new OlapEngineApplicationContext(new OlapClusterConfiguration(false), false, new OlapTenantManager(runtime), false, false,
				new OlapNotificationNopService(), runtime, null, directories, userDefinedProperties, new OlapNotEnabledRolePermissionsService(),
				new MapServiceConfiguration(), new OlapCacheManager(engine), engine, mdxExecutorsManager, requestStatusManager,
				new M_BackupManagerContainer(lix.isBackupAvailable(), configuration.getBackupConfiguration()), new M_DefaultHouseKeeper());
	}

	/**
	 * The engine properties that have no default value (given by the server's configuration file).
	 */
	private static final String PROPERTIES = "<localeIdentifier>en_US</localeIdentifier><visualMode>NON_VISUAL_TOTAL</visualMode>"
			+ "<maxTablePartitionCount>-1</maxTablePartitionCount><maxUnresolvedRowsCount>1000</maxUnresolvedRowsCount>"
			+ "<activeLoadCount>2</activeLoadCount><loadReadingThreadCount>2</loadReadingThreadCount><loadReadingQueueSize>10</loadReadingQueueSize>"
			+ "<loadReadingRowBatch>100</loadReadingRowBatch><loadProcessingThreadCount>2</loadProcessingThreadCount>"
			+ "<loadProcessingQueueSize>10</loadProcessingQueueSize><factFileSize>1000000</factFileSize><factFileBufferSize>1024</factFileBufferSize>"
			+ "<cleanerActive>false</cleanerActive><cleanerDelay>60</cleanerDelay><cleanerFileCount>10</cleanerFileCount>"
			+ "<drillthroughDefaultMaxRows>1000</drillthroughDefaultMaxRows><toStrMaxSize>1024</toStrMaxSize>"
			+ "<maxBufferSizeForCachingIterator>1000</maxBufferSizeForCachingIterator><olapEngineSimultaneousRequestCount>4</olapEngineSimultaneousRequestCount>"
			+ "<calcMemberMaxEvaluationFrameStackSize>1000</calcMemberMaxEvaluationFrameStackSize>"
			+ "<functionMaxEvaluationFrameStackSize>1000</functionMaxEvaluationFrameStackSize><calcMemberDefinedUniqueName>false</calcMemberDefinedUniqueName>"
			+ "<duplicatedSolveOrderError>false</duplicatedSolveOrderError><mdxEvalUnknownMemberError>false</mdxEvalUnknownMemberError>"
			+ "<visualTotalsIntermediateMembers>false</visualTotalsIntermediateMembers><compactSetInSubSelect>false</compactSetInSubSelect>"
			+ "<excelFixDotMembers>false</excelFixDotMembers><excelFixFilterHelperSet>false</excelFixFilterHelperSet><excelFixXsdLong>false</excelFixXsdLong>";

	private static OlapDirectoriesConfiguration readDirectories(File data) throws Exception {
		final String d = data.getAbsolutePath();
		// Paths are joined with '/' and quoted with single quotes, so the data path must not
		// contain a single quote.
		final StringBuilder xml = new StringBuilder("<directories><dataDirectory value='" + d + "'/>");
		final String[][] dirs = {{"tmpDirectory", "tmp"}, {"pluginsDirectory", "plugins"}, {"cubesDirectory", "cubes"}, {"schemaDataDirectory", "schema-data"},
				{"offlineDirectory", "offline"}, {"builderDirectory", "builder"}, {"mdxQueriesDirectory", "mdx-queries"}, {"rolesDirectory", "roles"},
				{"usersDirectory", "users"}, {"webPubDirectory", "web-pub"}, {"docsRepositoryDirectory", "docs-repository"}, {"schedulerDirectory", "scheduler"},
				{"backupDirectory", "backup"}, {"gviServiceDirectory", "gvi-services"}};
		for (String[] dir : dirs) {
			// For example: <tmpDirectory value='<data>/tmp'/>.
			xml.append('<').append(dir[0]).append(" value='").append(d).append('/').append(dir[1]).append("'/>");
		}
		xml.append("</directories>");
		return (OlapDirectoriesConfiguration) JAXBContext.newInstance(OlapDirectoriesConfiguration.class).createUnmarshaller().unmarshal(new StringReader(xml.toString()));
	}

	/**
	 * Service configuration kept in a map that starts empty. The list of names is a copy, so
	 * changing it leaves the map as it is.
	 */
	private static final class MapServiceConfiguration implements IOlapServiceConfiguration {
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
