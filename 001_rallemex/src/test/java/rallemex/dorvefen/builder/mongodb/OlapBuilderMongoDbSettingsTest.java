package rallemex.dorvefen.builder.mongodb;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSourceValidator;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.distinct.OlapBuilderMongoDbDistinctDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.find.OlapBuilderMongoDbFindDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.mapreduce.OlapBuilderMongoDbMapReduceDataTable;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection settings of a MongoDB data source: its options text and connection string.
 */
class OlapBuilderMongoDbSettingsTest {

	@Test
	void connectionOptions() {
		OlapBuilderMongoDbHelper.validate(OlapBuilderMongoDbHelper.getDefaultSetting());
		OlapBuilderMongoDbHelper.validate("pool.maxSize = 10\nsocket.connectTimeout = 1000\n");
		assertEquals(OlapBuilderMongoDbErrorCode.ERROR,
				assertThrows(OlapBuilderErrorException.class, () -> OlapBuilderMongoDbHelper.validate("pool.unknown = 1")).getErrorCode());
		assertEquals(OlapBuilderMongoDbErrorCode.ERROR,
				assertThrows(OlapBuilderErrorException.class, () -> OlapBuilderMongoDbHelper.validate("pool.maxSize = ten")).getErrorCode());
	}

	@Test
	void defaultOptionsOfNewDataSource() throws Exception {
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(27017, "");
		assertEquals(OlapBuilderMongoDbHelper.getDefaultSetting(), ds.getProperties());
		assertTrue(ds.getProperties().contains(OlapBuilderMongoDbHelper.CLUSTER_SERVER_SELECTION_TIMEOUT + " =  5000"));
	}

	@Test
	void badOptionFailsTheConnection() throws Exception {
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(27017, "<properties>pool.maxSize = ten</properties>");
		final OlapBuilderMongoDbConnection connection = ds.createConnection();
		assertEquals(OlapBuilderMongoDbErrorCode.ERROR, assertThrows(OlapBuilderErrorException.class, () -> connection.open(null)).getErrorCode());
	}

	@Test
	void schemaXmlRoundTrip() throws Exception {
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(27017, "<properties>pool.maxSize = 5</properties>",
				"<mongoDB-find id='t1' name='find' collection='sales' query='{ a : 1 }' limit='10' partitionField='city'/>",
				"<mongoDB-aggregate id='t2' name='aggregate' collection='sales' pipeline='{ $match : { } }' allowDiskUse='true' batchSize='100'/>",
				"<mongoDB-distinct id='t3' name='distinct' collection='sales' fieldName='city' query='{ b : 2 }'/>",
				"<mongoDB-mapReduce id='t4' name='mapReduce' collection='sales' skip='1'><mapReduceCommands>{ mapReduce : \"sales\" }</mapReduceCommands></mongoDB-mapReduce>");
		final JAXBContext jaxb = JAXBContext.newInstance(OlapBuilderMongoDbDataSource.class, OlapBuilderMongoDbFindDataTable.class,
				OlapBuilderMongoDbAggregateDataTable.class, OlapBuilderMongoDbDistinctDataTable.class, OlapBuilderMongoDbMapReduceDataTable.class);
		final StringWriter xml = new StringWriter();
		jaxb.createMarshaller().marshal(ds, xml);
		final OlapBuilderMongoDbDataSource read = (OlapBuilderMongoDbDataSource) jaxb.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

		assertEquals("127.0.0.1", read.getServerName());
		assertEquals(27017, read.getPortNumber());
		assertEquals(OlapBuilderMongoDbFixture.DB, read.getDbName());
		assertEquals("pool.maxSize = 5", read.getProperties());
		assertEquals(4, read.getTables().size());
		final OlapBuilderMongoDbFindDataTable find = (OlapBuilderMongoDbFindDataTable) read.getTables().get(0);
		assertEquals(Arrays.asList("sales", "{ a : 1 }", 10, "city"), Arrays.asList(find.getCollection(), find.getQuery(), find.getLimit(), find.getPartitionField()));
		final OlapBuilderMongoDbAggregateDataTable aggregate = (OlapBuilderMongoDbAggregateDataTable) read.getTables().get(1);
		assertEquals(Arrays.asList("{ $match : { } }", true, 100), Arrays.asList(aggregate.getPipeline(), aggregate.getAllowDiskUse(), aggregate.getBatchSize()));
		final OlapBuilderMongoDbDistinctDataTable distinct = (OlapBuilderMongoDbDistinctDataTable) read.getTables().get(2);
		assertEquals(Arrays.asList("sales", "city", "{ b : 2 }"), Arrays.asList(distinct.getCollection(), distinct.getFieldName(), distinct.getQuery()));
		final OlapBuilderMongoDbMapReduceDataTable mapReduce = (OlapBuilderMongoDbMapReduceDataTable) read.getTables().get(3);
		assertEquals(Arrays.asList("{ mapReduce : \"sales\" }", 1), Arrays.asList(mapReduce.getMapReduceCommands(), mapReduce.getSkip()));
	}

	@Test
	void connectionString() throws Exception {
		final OlapBuilderErrorManager errors = new OlapBuilderErrorManager(false);
		OlapBuilderMongoDbDataSourceValidator.validateConnectionString(errors, "mongodb://user:pw@host1:27017,host2/db?replicaSet=rs0");
		assertFalse(errors.hasErrors());
		OlapBuilderMongoDbDataSourceValidator.validateConnectionString(errors, "http://host1");
		assertEquals(1, errors.getErrors().size());
		assertEquals(OlapBuilderMongoDbErrorCode.ERROR, errors.getErrors().get(0).getCode());

		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource("<mongoDB-DS name='mongo' dbName='db'"
				+ " connectionString='mongodb://bob:&lt;password&gt;@host1/db' password='secret'/>");
		assertEquals("mongodb://bob:secret@host1/db", ds.getDecodedConnectionString());
	}
}
