package rallemex.dorvefen.builder.mongodb;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.net.ServerSocket;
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
		assertTrue(ds.getCollectionNamesForUi().contains(OlapBuilderMongoDbFixture.SALES));
	}

	@Test
	void nothingListening() throws Exception {
		final int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(port, "<properties>cluster.serverSelectionTimeout = 500</properties>");
		final OlapRuntimeContext context = fixture.newRequestContext().asRuntimeContext();
		final OlapBuilderMongoDbConnection connection = ds.createConnection(context, true);
		try {
			final OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> connection.openForCheckConnection(context));
			assertEquals(OlapBuilderMongoDbErrorCode.ERROR, ex.getErrorCode());
		} finally {
			connection.close();
		}
	}
}
