package rallemex.dorvefen.builder.datasource.jdbc;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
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
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A schema read from a PostgreSQL table through the builder's jdbcDS (driver type POSTGRES), on a
 * private cluster started in a temporary folder on a free loopback port (initdb and pg_ctl from the
 * PATH; as root they run as the unprivileged user postgres, else nobody).
 */
class OlapBuilderJdbcPostgresTest {

	static final String SCHEMA = "PgSales";

	// region, city, amount: North 13 (Oslo 4 + 6 = 10, Bergen 3), South 20.5 (Rome 12, Milan 8.5).
	static final String ROWS = "('North','Oslo',4),('North','Oslo',6),('North','Bergen',3),('South','Rome',12),('South','Milan',8.5)";

	static File dir;
	static File pgData;
	static String user;
	static int port;

	@BeforeAll
	static void startCluster() throws Exception {
		final File initdb = onPath("initdb");
		final File pgCtl = onPath("pg_ctl");
		// The test is skipped, not failed, when PostgreSQL is not installed.
		Assumptions.assumeTrue(initdb != null && pgCtl != null, "no initdb/pg_ctl on the PATH: PostgreSQL is not installed");
		// A null user means the commands run as the current user, with no runuser prefix.
		user = "root".equals(System.getProperty("user.name")) ? unprivilegedUser() : null;

		dir = Files.createTempDirectory("dorvefen-pg-").toFile();
		pgData = new File(dir, "data");
		if (user != null) {
			// The cluster's user must own the folder so that initdb can create data there and
			// pg_ctl can write the log and socket.
			run(List.of("chown", user, dir.getAbsolutePath()));
		}
		port = freePort();
		// The superuser is dorvefen with trust authentication, which is why the JDBC connection
		// uses an empty password. --no-locale keeps the cluster independent of the host locale.
		// --no-sync skips fsync, which is acceptable for a throwaway folder.
		run(asUser(initdb.getAbsolutePath(), "-D", pgData.getAbsolutePath(), "-U", "dorvefen", "-A", "trust", "-E", "UTF8", "--no-locale", "--no-sync"));
		// -w waits up to 60 s for startup. -o makes the server listen on loopback only and put its
		// socket in the temporary folder (-k), so no system socket directory is needed.
		run(asUser(pgCtl.getAbsolutePath(), "-D", pgData.getAbsolutePath(), "-l", new File(dir, "postgres.log").getAbsolutePath(), "-w", "-t", "60",
				"-o", "-p " + port + " -c listen_addresses=127.0.0.1 -k " + dir.getAbsolutePath(), "start"));

		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "dorvefen", "");
			 Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE sales (region varchar(20), city varchar(20), amount double precision)");
			statement.execute("INSERT INTO sales VALUES " + ROWS);
		}
	}

	@AfterAll
	static void stopCluster() throws Exception {
		// postmaster.pid exists only while a cluster started from pgData is running; immediate
		// mode stops it without waiting for clients.
		if (pgData != null && new File(pgData, "postmaster.pid").isFile()) {
			run(asUser(onPath("pg_ctl").getAbsolutePath(), "-D", pgData.getAbsolutePath(), "-m", "immediate", "-w", "stop"));
		}
		if (dir != null) {
			FileUtils.deleteQuietly(dir);
		}
	}

	@Test
	void schemaFromPostgresAnswersMdx() throws Exception {
		final OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		final File schemaFile = new File(new File(fixture.root, "data/cubes"), SCHEMA + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
		// Trust authentication ignores the password, so "unused" is never checked.
		final OlapBuilderJdbcDataSource ds = new OlapBuilderJdbcDataSource("Postgres", OlapBuilderDriverType.POSTGRES, "127.0.0.1", port, "postgres", "dorvefen", "unused", false);
		writeSchema(fixture, ds, schemaFile);

		final OlapEngineRequestContext context = fixture.newRequestContext();
		new OlapLoadSchemaHelper(context).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false));
		try {
			// North 4 + 6 + 3 = 13, South 12 + 8.5 = 20.5, Oslo 4 + 6 = 10, Bergen 3, in the order
			// of the row set.
			assertEquals(List.of(13.0, 20.5, 10.0, 3.0), northSouthOsloBergen(fixture, context));
		} finally {
			// the engine is shared with the tests of the "Sales" schema
			fixture.engine.unloadSchema(context, SCHEMA);
			// The boolean result is ignored; the folder is a fixture folder, not the temporary
			// one.
			schemaFile.delete();
		}
	}

	/**
	 * The Amount cells of North, South, North.Oslo and North.Bergen.
	 */
	private static List<Double> northSouthOsloBergen(OlapCsvSalesFixture fixture, OlapEngineRequestContext context) {
		final OlapSchema schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, SCHEMA);
		final String mdx = "SELECT [Measures].[Amount] ON 0, {[Geo].[Geo].[North], [Geo].[Geo].[South], [Geo].[Geo].[North].[Oslo], [Geo].[Geo].[North].[Bergen]} ON 1 FROM [" + SCHEMA + "]";
		final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		final OlapResStatementDataSet result = helper.executeMdxStatement(helper.compileMdxStatement(SCHEMA, mdx, null), schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		final List<Double> values = new ArrayList<>();
		// One measure column, so cell index ii is row ii.
		for (int ii = 0; ii < 4; ii++) {
			values.add(((IOlapNumeric) ((OlapResSelectStatementDataSet) result).getCells().getCell(ii).getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue());
		}
		return values;
	}

	/**
	 * The schema definition (table sales of the data source), written by the builder's own JAXB helper.
	 */
	private static void writeSchema(OlapCsvSalesFixture fixture, OlapBuilderJdbcDataSource ds, File schemaFile) throws Exception {
		final OlapBuilderJdbcDataTable table = new OlapBuilderJdbcDataTable("sales", 1000);
		final List<OlapBuilderDataColumn> columns = new ArrayList<>();
		for (Object column : OlapBuilderDataColumn.createStringColumns("region", "city")) {
			columns.add((OlapBuilderDataColumn) column);
		}
		final OlapBuilderDataColumn amount = OlapBuilderDataColumn.createDoubleColumn("amount");
		// amount is the third column of sales, after region and city.
		amount.setIndex(2);
		columns.add(amount);
		table.addColumns(columns);
		ds.addTable(table);

		final OlapBuilderHierarchyLevel region = new OlapBuilderHierarchyLevel("Region", table.getSelectedColumn("region"));
		final OlapBuilderHierarchyLevel city = new OlapBuilderHierarchyLevel("City", table.getSelectedColumn("city"));
		// Region above City, with an All member captioned "All Geo".
		final OlapBuilderMultiLevelHierarchy geo = new OlapBuilderMultiLevelHierarchy("Geo", true, OlapBuilderAllLevelParsedDefinition.create(null, "All Geo"), region, city);
		final IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> geoDim = OlapBuilderBaseDimension.createMultiLevelDimension(table, "Geo", "PgSales.Geo", geo);

		final OlapBuilderFacts facts = new OlapBuilderFacts(table, new OlapBuilderMeasure("Amount", OlapAggregationType.SUM, table.getSelectedColumn("amount")));
		// The facts join the dimension on city; here each city belongs to a single region.
		facts.addLink(geoDim, new OlapBuilderDataViewLinks(table.getSelectedColumn("city"), table.getSelectedColumn("city")));

		final OlapBuilderSchema schema = new OlapBuilderSchema(SCHEMA, null, null, false, false);
		schema.addDataSource(ds);
		schema.addDimension(geoDim);
		schema.addCube(new OlapBuilderCube(SCHEMA, null, facts));

		try (Writer writer = Files.newBufferedWriter(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, new OlapBuilderSchemaDefFactory(schema), fixture.engine.getBuilderMetaInformationRepository().getPersistentClasses());
		}
	}

	/**
	 * initdb refuses to run as root: the first of postgres, nobody that exists.
	 */
	private static String unprivilegedUser() throws Exception {
		// postgres is tried first and nobody only when postgres does not exist.
		for (String name : new String[]{"postgres", "nobody"}) {
			// id -u exits with 0 only for an existing user.
			if (new ProcessBuilder("id", "-u", name).redirectErrorStream(true).start().waitFor() == 0) {
				return name;
			}
		}
		throw new IllegalStateException("running as root and no unprivileged user (postgres, nobody) to run PostgreSQL");
	}

	private static List<String> asUser(String... command) {
		final List<String> line = new ArrayList<>();
		if (user != null) {
			line.addAll(List.of("runuser", "-u", user, "--"));
		}
		line.addAll(List.of(command));
		return line;
	}

	private static void run(List<String> command) throws IOException, InterruptedException {
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is drained before waitFor so a full pipe cannot block the process.
		// readAllBytes returns only at end of stream, so the 120 s limit counts from then.
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// exitValue is read only after waitFor returned true, so the process has ended.
		if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed:\n" + out);
		}
	}

	private static File onPath(String name) {
		// The first executable match wins, in PATH order.
		for (String entry : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			final File file = new File(entry, name);
			if (file.canExecute()) {
				return file;
			}
		}
		return null;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, bound here on loopback only.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
