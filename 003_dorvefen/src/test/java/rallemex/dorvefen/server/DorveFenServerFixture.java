package rallemex.dorvefen.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import rallemex.common.security.CdPasswordHash;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryDataSource;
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
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationService;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;
import rallemex.dorvefen.server.authentication.DorveFenBasicAuthenticationServletFilter;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.GviServlet;
import rallemex.dorvefen.server.http.DorveFenServletHolder;
import rallemex.dorvefen.server.request.processor.xmla.DorveFenXmlaRequestProcessor;
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponent;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaManagementBelowLicenceCheck;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import java.io.File;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The server started as the README starts it (DorveFenServer, the install layout, the shipped
 * dorveFen.xml) with no licence, on a free loopback port, plus a schema "Sales" read from a CSV file
 * (Geo: Region > City, measure Amount; all 72). For the requests that the unlicensed server does not
 * route, a loopback Jetty context puts the program's own GVI servlet behind its Basic authentication
 * filter (user alice / secret1, from an icc-users file). Started once and shared by the tests.
 */
public final class DorveFenServerFixture {

	/**
	 * Schema and cube share this name; the logout test expects {"v":"Sales"} in a getSchemas
	 * answer.
	 */
	public static final String SCHEMA = "Sales";
	public static final String USER = "alice";
	public static final String PASSWORD = "secret1";
	public static final String CSRF_TOKEN = "dorvefen-test-csrf-token";

	/**
	 * Sums by Geo: Europe 35 (Paris 10+5=15, Berlin 20), America 37 (NYC 30, Lima 7), World 72.
	 * Changing a row changes every expected total.
	 */
	static final String CSV = "Region,City,Amount\n" +
			"Europe,Paris,10\n" +
			"Europe,Berlin,20\n" +
			"Europe,Paris,5\n" +
			"America,NYC,30\n" +
			"America,Lima,7\n";

	private static DorveFenServerFixture instance;

	public final File install;
	public final File data;
	public final File configFile;
	public final File schemaFile;
	public final int port;
	public final DorveFenEngine engine;
	private final HttpClient client = HttpClient.newHttpClient();
	private Server gviServer;
	private Server xmlaServer;

	/**
	 * Synchronized on the class, the same lock the Shutdown resource takes, so the server is never
	 * stopped while it is being built. If the constructor throws, instance stays null and the next
	 * call tries again.
	 */
	public static synchronized DorveFenServerFixture get() throws Exception {
		if (instance == null) {
			instance = new DorveFenServerFixture();
		}
		return instance;
	}

	private DorveFenServerFixture() throws Exception {
		install = findInstall();
		final File root = Files.createTempDirectory("dorvefen-server-").toFile();
		// Runs when the JVM exits, after Shutdown has stopped the server, so the data folder is no
		// longer written to.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
		data = new File(root, "data");
		new File(data, "cubes").mkdirs();
		new File(data, "users").mkdirs();
		new File(data, "csv").mkdirs();

		// the shipped configuration; only its port is moved to a free one (host stays loopback)
		port = freePort();
		final String shipped = Files.readString(new File(install, "bin/dorveFen.xml").toPath(), StandardCharsets.UTF_8);
		// Only loopback URLs followed by "/" get the new port: "//localhost:8080/" becomes
		// "//localhost:<port>/". Other hosts keep their port.
		final String xml = shipped.replaceAll("<portNumber>\\d+</portNumber>", "<portNumber>" + port + "</portNumber>")
				.replaceAll("(//127\\.0\\.0\\.1|//localhost):\\d+/", "$1:" + port + "/")
				// the pre-8 report tree (/ic3report) beside the dashboards' one
				.replace("</dorveFenProperties>", "    <report.viz.enabled value=\"true\"/>\n    </dorveFenProperties>");
		configFile = new File(root, "dorveFen.xml");
		Files.writeString(configFile.toPath(), xml, StandardCharsets.UTF_8);

		System.setProperty("dorveFen.install.dir", install.getAbsolutePath());
		System.setProperty("dorveFen.data.dir", data.getAbsolutePath());
		System.setProperty("dorveFen.fatalError.exit", "false");
		System.setProperty("dorveFen.hideSystemTray", "true");
		System.setProperty("java.awt.headless", "true");
		// Cleared so that no licence file from the environment is picked up; the tests rely on the
		// unlicensed start (the 404 page says "unlicensed version").
		System.clearProperty("dorveFen.license.file");

		// Must be set before start_main, which otherwise reads the configuration from the install,
		// not the rewritten copy in the temporary folder.
		DorveFenServer.listener = new DorveFenServerListener() {
			@Override
			public File getServerConfigurationFile() {
				return configFile;
			}
		};
		// the command line's CSRF token accepted from the test client (option -cat)
		DorveFenServer.start_main(new String[]{"-cat", CSRF_TOKEN});
		engine = DorveFenServer.engine;
		// A failed start leaves engine null rather than throwing; without this check the tests
		// would fail later with a less clear error.
		if (engine == null) {
			throw new IllegalStateException("the server did not start (see the log of " + data + ")");
		}

		// The data source reads data/csv, so the file must exist before loadSchema below.
		Files.writeString(new File(data, "csv/sales.csv").toPath(), CSV, StandardCharsets.UTF_8);
		schemaFile = new File(new File(data, "cubes"), SCHEMA + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
		writeSchema(engine.getOlapEngineComponent().getBuilderMetaInformationRepository(), new File(data, "csv"), schemaFile);
		new OlapLoadSchemaHelper(newRequestContext()).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false));
	}

	public OlapEngineRequestContext newRequestContext() {
		final OlapEngineSessionContext session = new OlapEngineSessionContext(engine.getOlapEngineApplicationContext(), false, "test-session", new OlapAnonymousPrincipal());
		return new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UX), false);
	}

	/**
	 * Stops the server (and the GVI context) once all tests ran, while their class loader is still open;
	 * the tests that use the fixture are extended with it.
	 */
	public static final class Shutdown implements BeforeAllCallback {
		@Override
		public void beforeAll(ExtensionContext context) {
			// Stored in the root store under one key: only the first test class registers it,
			// however many use the extension. JUnit closes it when the root context closes, after
			// the last test.
			context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(DorveFenServerFixture.class.getName(),
					key -> (ExtensionContext.Store.CloseableResource) () -> {
						synchronized (DorveFenServerFixture.class) {
							// Null when no test called get(); the server shutdown still runs.
							if (instance != null && instance.gviServer != null) {
								instance.gviServer.stop();
							}
							if (instance != null && instance.xmlaServer != null) {
								instance.xmlaServer.stop();
							}
							DorveFenServer.shutdown();
						}
					});
		}
	}

	/**
	 * GET on the started server.
	 */
	public HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * GET of a GVI action on the loopback GVI context; user null: no credentials.
	 */
	public HttpResponse<String> gvi(String user, String password, String... params) throws Exception {
		final StringBuilder query = new StringBuilder("tqx=out:json");
		// params are name/value pairs, so an odd count throws. Only values are URL-encoded; names
		// go in as they are.
		for (int i = 0; i < params.length; i += 2) {
			query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gviPort() + "/dorveFen/gvi?" + query))
				.header("X-DataSource-Auth", "true").header("X-CSRF-TOKEN", CSRF_TOKEN).GET();
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1)));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Started on first use and shared; synchronized so concurrent callers start only one context.
	 */
	private synchronized int gviPort() throws Exception {
		if (gviServer == null) {
			gviServer = startGvi(new DorveFenBasicAuthenticationServletFilter());
		}
		return port(gviServer);
	}

	/**
	 * A loopback context of the GVI servlet behind the given authentication filters (in that order)
	 * with the users file of alice; as the server's HTTP component does, an HTTP session that ends
	 * ends its server session. The caller stops it.
	 */
	public synchronized Server startGvi(Filter... filters) throws Exception {
		// Must precede encode below, which writes the hash into the users file.
		CdPasswordHash.init(10000, 32, 256);
		// Rewritten on every call. xmlaPort calls gviPort first so this file exists before its own
		// authentication service is configured.
		Files.writeString(new File(data, "users/dorveFenUsers.icc-users").toPath(), "<users version='2'><user uuid='u-" + USER + "' name='" + USER + "'><password>" + CdPasswordHash.encode(PASSWORD)
				+ "</password><role>administrator</role></user></users>", StandardCharsets.UTF_8);
		final DorveFenServerApplicationContext appContext = engine.getApplicationContext();
		final DorveFenAuthenticationService authentication = new DorveFenAuthenticationService();
		authentication.configure(new DorveFenAuthenticationServiceConfiguration().createServiceConfiguration(appContext));

		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; port(server) reads it after start.
		connector.setPort(0);
		server.addConnector(connector);
		// Sessions are needed for the cookie of the logout test and for the listener below to
		// fire.
		final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/dorveFen");
		context.setAttribute(DorveFenServerApplicationContext.ATTRIBUTE, appContext);
		context.setAttribute("dorveFen.authorizationService", engine.getAuthorizationService());
		context.setAttribute("dorveFen.authenticationService", authentication);
		context.getSessionHandler().addEventListener(new HttpSessionListener() {
			@Override
			public void sessionDestroyed(HttpSessionEvent event) {
				DorveFenServerSessionContext.onSessionDestroyed(event.getSession());
			}
		});
		// Filters run in the order they are added, so the caller's argument order is the order of
		// the chain.
		for (Filter filter : filters) {
			context.addFilter(new FilterHolder(filter), "/gvi/*", EnumSet.of(DispatcherType.REQUEST));
		}
		// as the server holds its servlets: the holder sets the request id of the thread
		context.addServlet(new DorveFenServletHolder(new GviServlet(null), new MultipartConfigElement(new File(data, "tmp").getAbsolutePath(), -1L, -1L, 4096)), "/gvi/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(Server server) {
		// Only one connector is ever added. The local port is only meaningful once the server has
		// started.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * POST of a SOAP request (user alice; no cookie is kept) to the XMLA servlet of a loopback
	 * context, with its component and filter as a licensed engine creates and registers them; the
	 * management statements begin behind their licence check (XmlaManagementBelowLicenceCheck).
	 */
	public HttpResponse<String> xmla(String soap) throws Exception {
		final String credentials = Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.ISO_8859_1));
		final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + xmlaPort() + "/dorveFen/xmla"))
				.header("Authorization", "Basic " + credentials).header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(soap)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private synchronized int xmlaPort() throws Exception {
		if (xmlaServer == null) {
			// the users file
			gviPort();
			final DorveFenXmlaComponent component = new DorveFenXmlaComponent(engine.getConfiguration().getXmlaConfiguration());
			// Every XMLA query goes through the management statements behind their licence check,
			// not through the engine's own processor.
			final DorveFenXmlaRequestProcessor processor = new DorveFenXmlaRequestProcessor(null, engine.getRequestStatusManager()) {
				@Override
				protected XmlaResponse handle(XmlaQueryContext queryContext, XmlaQuery query) throws OlapRoleAuthorizationException {
					return XmlaManagementBelowLicenceCheck.handle(queryContext, query);
				}
			};
			// Lets the filter, the servlet and the authentication service of this context see the
			// processor and proxy above.
			final DorveFenServerApplicationContext appContext = new DorveFenServerApplicationContext(engine) {
				@Override
				public DorveFenXmlaRequestProcessor getXmlaRequestProcessor() {
					return processor;
				}

				@Override
				public XmlaServerProxy getXmlaServerProxy() {
					return component.getXmlaServerProxy();
				}
			};
			final DorveFenAuthenticationService authentication = new DorveFenAuthenticationService();
			authentication.configure(new DorveFenAuthenticationServiceConfiguration().createServiceConfiguration(appContext));

			final Server server = new Server();
			final ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			connector.setPort(0);
			server.addConnector(connector);
			final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			// No context path is set, so the configured XMLA URL is mapped as it stands from the
			// root.
			context.setAttribute(DorveFenServerApplicationContext.ATTRIBUTE, appContext);
			context.setAttribute("dorveFen.authorizationService", engine.getAuthorizationService());
			context.setAttribute("dorveFen.authenticationService", authentication);
			final String url = component.getConfiguration().getHttpUrl();
			context.addFilter(new FilterHolder(new DorveFenBasicAuthenticationServletFilter()), url, EnumSet.of(DispatcherType.REQUEST));
			context.addServlet(new DorveFenServletHolder(component.getXmlaOverHttpHandler(), new MultipartConfigElement(new File(data, "tmp").getAbsolutePath(), -1L, -1L, 4096)), url);
			server.setHandler(context);
			server.start();
			xmlaServer = server;
		}
		return ((ServerConnector) xmlaServer.getConnectors()[0]).getLocalPort();
	}

	/**
	 * The install folder: system property dorveFen.test.install.dir, else install/ of the working
	 * directory or of one of its parents.
	 */
	public static File findInstall() {
		final String property = System.getProperty("dorveFen.test.install.dir");
		if (property != null) {
			return new File(property).getAbsoluteFile();
		}
		// getParentFile returns null above the filesystem root, which ends the walk.
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			final File candidate = new File(dir, "install");
			if (new File(candidate, "bin/dorveFen.xml").isFile()) {
				return candidate;
			}
		}
		throw new IllegalStateException("no install/bin/dorveFen.xml above " + new File("").getAbsolutePath());
	}

	/**
	 * Children go first because File.delete fails on a folder that is not empty. Failures are
	 * ignored.
	 */
	private static void deleteTree(File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	private static int freePort() throws Exception {
		// The socket is closed before returning, so the port is only free at that moment, not
		// reserved.
		try (ServerSocket socket = new ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The schema definition, written to its XML file by the builder's own JAXB helper.
	 */
	private static void writeSchema(OlapBuilderMetaInformationRepository repository, File csvDir, File schemaFile) throws Exception {
		final OlapBuilderDirectoryDataSource ds = new OlapBuilderDirectoryDataSource("CSV", csvDir.getAbsolutePath());
		final OlapBuilderCSVDataTable table = new OlapBuilderCSVDataTable("sales.csv");
		final List<OlapBuilderDataColumn> columns = new ArrayList<>();
		// createStringColumns returns untyped elements, hence the cast.
		for (Object column : OlapBuilderDataColumn.createStringColumns("Region", "City")) {
			columns.add((OlapBuilderDataColumn) column);
		}
		final OlapBuilderDataColumn amount = OlapBuilderDataColumn.createDoubleColumn("Amount");
		// Amount is the third CSV column, zero-based index 2.
		amount.setIndex(2);
		columns.add(amount);
		table.addColumns(columns);
		ds.addTable(table);

		final OlapBuilderHierarchyLevel region = new OlapBuilderHierarchyLevel("Region", table.getSelectedColumn("Region"));
		final OlapBuilderHierarchyLevel city = new OlapBuilderHierarchyLevel("City", table.getSelectedColumn("City"));
		// All member "World" above Region, which is above City. Adding a level changes the totals
		// the tests see per level.
		final OlapBuilderMultiLevelHierarchy geo = new OlapBuilderMultiLevelHierarchy("Geo", true, OlapBuilderAllLevelParsedDefinition.create(null, "World"), region, city);
		final IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> geoDim = OlapBuilderBaseDimension.createMultiLevelDimension(table, "Geo", "Sales.Geo", geo);

		// SUM gives Paris 10+5=15, not the last value or a row count.
		final OlapBuilderFacts facts = new OlapBuilderFacts(table, new OlapBuilderMeasure("Amount", OlapAggregationType.SUM, table.getSelectedColumn("Amount")));
		// Facts and dimension share one table and are joined on City in both roles.
		facts.addLink(geoDim, new OlapBuilderDataViewLinks(table.getSelectedColumn("City"), table.getSelectedColumn("City")));

		final OlapBuilderSchema schema = new OlapBuilderSchema(SCHEMA, null, null, false, false);
		schema.addDataSource(ds);
		schema.addDimension(geoDim);
		schema.addCube(new OlapBuilderCube(SCHEMA, null, facts));

		try (Writer writer = Files.newBufferedWriter(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, new OlapBuilderSchemaDefFactory(schema), repository.getPersistentClasses());
		}
	}
}
