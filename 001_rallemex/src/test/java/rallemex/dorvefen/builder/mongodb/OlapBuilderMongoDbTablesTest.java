package rallemex.dorvefen.builder.mongodb;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateExDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.distinct.OlapBuilderMongoDbDistinctDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.find.OlapBuilderMongoDbFindDataTable;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The find, aggregate and distinct tables of a MongoDB data source: their discovered columns and
 * the rows read from them, as the builder reads a table.
 */
class OlapBuilderMongoDbTablesTest {

	static OlapBuilderMongoDbFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapBuilderMongoDbFixture.get();
	}

	static String columns(List<IOlapBuilderDataColumnDef> columns) {
		final List<String> names = new ArrayList<>();
		for (IOlapBuilderDataColumnDef column : columns) {
			names.add(column.getName() + ":" + column.getType() + (column.isArray() ? "[]" : ""));
		}
		return String.join(", ", names);
	}

	static LocalDateTime utc(long millis) {
		return new LocalDateTime(millis, DateTimeZone.UTC);
	}

	@Test
	void findDiscoversTypedColumns() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='sales' collection='sales'/>");
		assertEquals("_id:INTEGER, city:STRING, quantity:INTEGER, price:DOUBLE, total:LONG, date:DATETIME, customer.name:STRING, customer.age:INTEGER, tags:STRING[]",
				columns(table.getAllColumns()));
	}

	@Test
	void findReadsAllDocuments() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='sales' collection='sales'/>");
		final List<List<Object>> rows = fixture.rows(table);
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList(1, "Paris", 10, 2.5, 10000L, utc(OlapBuilderMongoDbFixture.DATE_1), "Ann", 30, Arrays.asList("new", "web")), rows.get(0));
		assertEquals(Arrays.asList(2, "Berlin", 20, 4.0, 20000L, utc(OlapBuilderMongoDbFixture.DATE_2), "Bob", 40, Arrays.asList("web")), rows.get(1));
		// no city (null) and no tags
		assertEquals(Arrays.asList(3, null, 5, 1.25, 5000L, utc(OlapBuilderMongoDbFixture.DATE_2), "Ann", 30, null), rows.get(2));
	}

	@Test
	void findWithRowLimit() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='sales' collection='sales' rowLimit='2'/>");
		assertEquals(2, fixture.rows(table).size());
	}

	@Test
	void findPartitionedByField() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='sales' collection='sales' partitionField='customer.name'"
				+ " projection='{ customer : 1, quantity : 1 }'/>");
		final List<List<Object>> rows = fixture.rows(table);
		rows.sort((r1, r2) -> ((Integer) r1.get(0)).compareTo((Integer) r2.get(0)));
		assertEquals(Arrays.asList(Arrays.asList(1, "Ann", 30, 10), Arrays.asList(2, "Bob", 40, 20), Arrays.asList(3, "Ann", 30, 5)), rows);
	}

	@Test
	void findPartitionedByFieldWithNullValue() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='sales' collection='sales' partitionField='city'/>");
		final OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> fixture.rows(table));
		assertEquals(OlapBuilderErrorCode.PARTITION_KEY_NULL_NOT_SUPPORTED, ex.getErrorCode());
	}

	@Test
	void findWithNoMatchingDocumentCannotDiscoverColumns() {
		final OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class,
				() -> fixture.table("<mongoDB-find id='t1' name='none' collection='sales' query='{ city : \"Rome\" }'/>"));
		assertEquals(OlapBuilderMongoDbErrorCode.ERROR, ex.getErrorCode());
	}

	@Test
	void findReadsOtherBsonTypes() throws Exception {
		for (String options : new String[]{"", "CACHESTRINGVALUE"}) {
			final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='events' collection='events' options='" + options + "'/>");
			assertEquals("_id:STRING, name:STRING, ok:BOOLEAN, amount:DOUBLE, lines.sku:STRING[], lines.qty:INTEGER[], matrix:INTEGER[], empty:STRING[], note:STRING,"
					+ " pattern:STRING, blob:STRING, stamp:LONG", columns(table.getAllColumns()));
			final List<List<Object>> rows = fixture.rows(table);
			assertEquals(Arrays.asList(OlapBuilderMongoDbFixture.EVENT_ID_1, "Zoë – ünïcode", true, 12.5, Arrays.asList("a", "b"), Arrays.asList(1, 2),
					Arrays.asList(1, 2, 3), null, "x", "^a.b:i", null, OlapBuilderMongoDbFixture.STAMP.getValue()), rows.get(0), options);
			assertEquals(Arrays.asList(OlapBuilderMongoDbFixture.EVENT_ID_2, "second", false, 0.25, Arrays.asList("c"), Arrays.asList(3),
					Arrays.asList(4), null, "", "x:", null, OlapBuilderMongoDbFixture.STAMP.getValue()), rows.get(1), options);
		}
	}

	@Test
	void findSkipsFieldsNotInPrototype() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='events' collection='events' prototype='{ note : \"\", name : \"\" }'/>");
		assertEquals(Arrays.asList(Arrays.asList("x", "Zoë – ünïcode"), Arrays.asList("", "second")), fixture.rows(table));
	}

	@Test
	void findWithQueryAndProjection() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='ann' collection='sales'"
				+ " query='{ \"customer.name\" : \"Ann\" }' projection='{ city : 1, price : 1, \"customer.age\" : 1 }'/>");
		assertEquals("_id:INTEGER, city:STRING, price:DOUBLE, customer.age:INTEGER", columns(table.getAllColumns()));
		final List<List<Object>> rows = fixture.rows(table);
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList(1, "Paris", 2.5, 30), rows.get(0));
		assertEquals(Arrays.asList(3, 1.25, 30), Arrays.asList(rows.get(1).get(0), rows.get(1).get(2), rows.get(1).get(3)));
	}

	@Test
	void findWithPrototype() throws Exception {
		final OlapBuilderMongoDbFindDataTable table = fixture.table("<mongoDB-find id='t1' name='proto' collection='sales'"
				+ " prototype='{ customer : { name : \"x\" }, quantity : 1.5 }'/>");
		assertEquals("customer.name:STRING, quantity:DOUBLE", columns(table.getAllColumns()));
		assertEquals(Arrays.asList(Arrays.asList("Ann", 10.0), Arrays.asList("Bob", 20.0), Arrays.asList("Ann", 5.0)), fixture.rows(table));
	}

	@Test
	void aggregateReadsPipelineResult() throws Exception {
		final OlapBuilderMongoDbAggregateDataTable table = fixture.table("<mongoDB-aggregate id='t1' name='byCustomer' collection='sales'"
				+ " pipeline='{ $group : { _id : \"$customer.name\", quantity : { $sum : \"$quantity\" }, last : { $max : \"$date\" } } }, { $sort : { _id : 1 } }'/>");
		assertEquals("_id:STRING, quantity:INTEGER, last:DATETIME", columns(table.getAllColumns()));
		assertEquals(Arrays.asList(
				Arrays.asList("Ann", 15, utc(OlapBuilderMongoDbFixture.DATE_2)),
				Arrays.asList("Bob", 20, utc(OlapBuilderMongoDbFixture.DATE_2))), fixture.rows(table));
	}

	@Test
	void aggregateForDataSourceQuery() throws Exception {
		final OlapBuilderMongoDbAggregateExDataTable table = new OlapBuilderMongoDbAggregateExDataTable("query", OlapBuilderMongoDbFixture.SALES, null,
				"[ { $match : { quantity : { $gte : 10 } } }, { $project : { _id : 0, city : 1, price : 1, date : 1 } } ]", true, 10);
		fixture.discover(OlapBuilderMongoDbFixture.dataSource(fixture.port, ""), table);
		assertEquals("city:STRING, price:DOUBLE, date:DATETIME", columns(table.getAllColumns()));
		assertEquals(Arrays.asList(
				Arrays.asList("Paris", 2.5, utc(OlapBuilderMongoDbFixture.DATE_1)),
				Arrays.asList("Berlin", 4.0, utc(OlapBuilderMongoDbFixture.DATE_2))), fixture.rows(table));
	}

	@Test
	void aggregatePartitionedByField() throws Exception {
		final OlapBuilderMongoDbAggregateDataTable table = fixture.table("<mongoDB-aggregate id='t1' name='byCustomer' collection='sales'"
				+ " partitioningColumnName='customer.name' pipeline='{ $project : { _id : 0, \"customer.name\" : 1, quantity : 1 } }'"
				+ " pipelineIncrLoad='{ $match : { \"customer.name\" : \"$ic3partitionValue\" } },"
				+ " { $group : { _id : \"$customer.name\", quantity : { $sum : \"$quantity\" } } }, { $project : { _id : 0, customer : { name : \"$_id\" }, quantity : 1 } }'/>");
		assertEquals("customer.name:STRING, quantity:INTEGER", columns(table.getAllColumns()));
		final List<List<Object>> rows = fixture.rows(table);
		rows.sort((r1, r2) -> ((String) r1.get(0)).compareTo((String) r2.get(0)));
		assertEquals(Arrays.asList(Arrays.asList("Ann", 15), Arrays.asList("Bob", 20)), rows);
	}

	@Test
	void distinctReadsValuesOfOneField() throws Exception {
		final OlapBuilderMongoDbDistinctDataTable table = fixture.table("<mongoDB-distinct id='t1' name='customers' collection='sales' fieldName='customer.name'/>");
		assertEquals("customer.name:STRING", columns(table.getAllColumns()));
		assertEquals(Arrays.asList(Arrays.asList("Ann"), Arrays.asList("Bob")), fixture.rows(table));
	}

	@Test
	void distinctWithQuery() throws Exception {
		final OlapBuilderMongoDbDistinctDataTable table = fixture.table("<mongoDB-distinct id='t1' name='quantities' collection='sales' fieldName='quantity'"
				+ " query='{ price : { $gt : 2 } }'/>");
		assertEquals(OlapBuilderInputType.INTEGER, table.getAllColumns().get(0).getType());
		assertEquals(Arrays.asList(Arrays.asList(10), Arrays.asList(20)), fixture.rows(table));
	}

	@Test
	void distinctReadsDecimalsAndTimestamps() throws Exception {
		final OlapBuilderMongoDbDistinctDataTable amounts = fixture.table("<mongoDB-distinct id='t1' name='amounts' collection='events' fieldName='amount'/>");
		assertEquals(OlapBuilderInputType.DOUBLE, amounts.getAllColumns().get(0).getType());
		assertEquals(Arrays.asList(Arrays.asList(0.25), Arrays.asList(12.5)), fixture.rows(amounts));
		final OlapBuilderMongoDbDistinctDataTable stamps = fixture.table("<mongoDB-distinct id='t1' name='stamps' collection='events' fieldName='stamp'/>");
		assertEquals(OlapBuilderInputType.LONG, stamps.getAllColumns().get(0).getType());
		assertEquals(Arrays.asList(Arrays.asList(OlapBuilderMongoDbFixture.STAMP.getValue())), fixture.rows(stamps));
	}
}
