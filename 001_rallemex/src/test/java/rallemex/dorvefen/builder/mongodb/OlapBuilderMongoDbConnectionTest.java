package rallemex.dorvefen.builder.mongodb;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;
import rallemex.dorvefen.builder.mongodb.datatable.distinct.OlapBuilderMongoDbDistinctDataTable;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connections of a MongoDB data source: to the in-memory server, and to a port where nothing
 * listens.
 */
class OlapBuilderMongoDbConnectionTest {

	static OlapBuilderMongoDbFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapBuilderMongoDbFixture.get();
	}

	@Test
	void checkConnectionAndListCollections() throws Exception {
		// An empty string adds no properties element.
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(fixture.port, "");
		final OlapRuntimeContext context = fixture.newRequestContext().asRuntimeContext();
		final OlapBuilderMongoDbConnection connection = ds.createConnection(context, true);
		try {
			connection.openForCheckConnection(context);
			final List<String> names = ds.discoverAllTablesNames(connection, true, null);
			assertTrue(names.contains(OlapBuilderMongoDbFixture.SALES), names.toString());
		} finally {
			connection.close();
		}
		// This is checked after the connection is closed.
		assertTrue(ds.getCollectionNamesForUi().contains(OlapBuilderMongoDbFixture.SALES));
	}

	@Test
	void connectionString() throws Exception {
		// The connection string form is used instead of server and port, with a 5000 ms server
		// selection timeout.
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource("<mongoDB-DS name='mongo' dbName='" + OlapBuilderMongoDbFixture.DB
				+ "' connectionString='mongodb://127.0.0.1:" + fixture.port + "/?serverSelectionTimeoutMS=5000'"
				+ " password='unused'><mongoDB-distinct id='t1' name='cities' collection='sales' fieldName='city'/></mongoDB-DS>");
		final OlapBuilderMongoDbDistinctDataTable table = (OlapBuilderMongoDbDistinctDataTable) ds.getTables().get(0);
		fixture.discover(ds, table);
		// Distinct on city over the three sales gives Paris, Berlin and null. The null is dropped
		// by sorted().
		assertEquals(Arrays.asList(Arrays.asList("Berlin"), Arrays.asList("Paris")), sorted(fixture.rows(table)));
	}

	static List<List<Object>> sorted(List<List<Object>> rows) {
		// Nulls are removed first because the comparator casts to String and calls compareTo,
		// which would throw on null.
		rows.removeIf(row -> row.get(0) == null);
		rows.sort((r1, r2) -> ((String) r1.get(0)).compareTo((String) r2.get(0)));
		return rows;
	}

	/**
	 * Binding port 0 lets the OS pick a free port. The socket is closed on return, so nothing
	 * listens there.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void readingWhereNothingListens() throws Exception {
		for (String table : new String[]{
				"<mongoDB-find id='t1' name='find' collection='sales' prototype='{ city : \"\" }'/>",
				"<mongoDB-aggregate id='t2' name='aggregate' collection='sales' pipeline='{ $match : { } }' prototype='{ city : \"\" }'/>",
				"<mongoDB-distinct id='t3' name='distinct' collection='sales' fieldName='city'/>"}) {
			// A short server selection timeout makes each failed read fail quickly.
			final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(freePort(), "<properties>cluster.serverSelectionTimeout = 300</properties>", table);
			final OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection> dataTable = (OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection>) ds.getTables().get(0);
			// Columns are set by hand because discovery needs a reachable server.
			dataTable.setAllColumns(List.of(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "STRING", "city", false)));
			// Any RuntimeException is accepted here. The test only requires a builder error
			// somewhere in its cause chain.
			final RuntimeException ex = assertThrows(RuntimeException.class, () -> fixture.rows(dataTable), table);
			assertTrue(builderError(ex) != null, table + " : " + ex);
		}
	}

	/**
	 * The builder error (with its MongoDB or builder error code) the exception is or wraps.
	 */
	static OlapBuilderErrorException builderError(Throwable ex) {
		// Walks getCause until null and returns the first builder error found, or null if there is
		// none.
		for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
			if (cause instanceof OlapBuilderErrorException builderError) {
				return builderError;
			}
		}
		return null;
	}

	@Test
	void nothingListening() throws Exception {
		final int port = freePort();
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(port, "<properties>cluster.serverSelectionTimeout = 500</properties>");
		final OlapRuntimeContext context = fixture.newRequestContext().asRuntimeContext();
		final OlapBuilderMongoDbConnection connection = ds.createConnection(context, true);
		try {
			// Opening for a connection check throws the builder error directly, with the generic
			// ERROR code.
			final OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> connection.openForCheckConnection(context));
			assertEquals(OlapBuilderMongoDbErrorCode.ERROR, ex.getErrorCode());
		} finally {
			// Closed even though opening failed.
			connection.close();
		}
	}
}
