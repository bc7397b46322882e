package rallemex.dorvefen.builder.googleapi;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryBaseDataTable;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryDataSource;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryStatementDataTable;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * BigQuery tables and statements read through their data source from the Google API replacement (stubs/google),
 * signed in with a service-account key made for it: by the REST API (jobs of standard SQL) and by the Storage read API
 * (gRPC, Arrow).
 */
class OlapGoogleBigQueryTest {

	static OlapGoogleStubFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapGoogleStubFixture.get();
	}

	@Test
	void tableRows() {
		// The first argument is null. The service account key file alone gives access.
		final OlapBuilderGoogleBigqueryDataSource ds = new OlapBuilderGoogleBigqueryDataSource(null, OlapGoogleStubFixture.KEY_FILE);
		ds.setName("bq");
		ds.setProjectId("demo-project");
		ds.setDatasetId("shop");
		// With a dataset set, names come without the dataset prefix.
		assertEquals(List.of("orders", "sales"), fixture.discoverTableNames(ds));
		// The table is built from a discovered name, so it carries no columns of its own until it
		// is read.
		final OlapBuilderGoogleBigqueryBaseDataTable table = ds.createEmptyDiscoverTable("orders");
		ds.addTable(table);

		final List<List<Object>> rows = fixture.read(ds, table);

		// Each column reads as "name builder type BigQuery type". Note TIMESTAMP comes out as
		// DATETIME and INT64 as LONG.
		assertEquals(List.of("id LONG INT64", "customer STRING STRING", "amount DOUBLE FLOAT64", "paid BOOLEAN BOOL", "day DATE DATE",
				"created DATETIME TIMESTAMP"), OlapGoogleStubFixture.columns(table));
		// Row 3 checks that SQL nulls stay null. Row 2 checks that the 250 milliseconds of the
		// timestamp are kept.
		assertEquals(List.of(
				Arrays.asList(1L, "Alice", 10.5, true, new LocalDate(2024, 1, 5), new LocalDateTime(2024, 1, 5, 10, 0, 0)),
				Arrays.asList(2L, "Bob", 20.25, false, new LocalDate(2024, 2, 10), new LocalDateTime(2024, 2, 10, 8, 30, 15, 250)),
				Arrays.asList(3L, null, 7.0, true, new LocalDate(2024, 3, 15), null)), rows);
	}

	@Test
	void statement() throws Exception {
		final OlapBuilderGoogleBigqueryDataSource ds = new OlapBuilderGoogleBigqueryDataSource(null, OlapGoogleStubFixture.KEY_FILE);
		ds.setName("bq-statement");
		ds.setProjectId("demo-project");
		// without a dataset, the tables of every dataset of the project, named "dataset.table"
		assertEquals(List.of("shop.orders", "shop.sales"), fixture.discoverTableNames(ds));
		// The statement names its table in full, project.dataset.table, so it runs without a
		// dataset on the data source.
		final OlapBuilderGoogleBigqueryStatementDataTable table = new OlapBuilderGoogleBigqueryStatementDataTable("paid",
				"SELECT region, SUM(amount) AS total FROM `demo-project.shop.sales` WHERE paid GROUP BY region ORDER BY region");
		ds.addTable(table);

		final List<List<Object>> rows = fixture.read(ds, table);

		assertEquals(List.of("region STRING STRING", "total DOUBLE FLOAT64"), OlapGoogleStubFixture.columns(table));
		// the paid sales: Europe 10 + 5, America 7
		assertEquals(List.of(Arrays.asList("America", 7.0), Arrays.asList("Europe", 15.0)), rows);

		// The same statement is loaded, and the loaded amounts must match the rows read directly.
		fixture.load("BigQueryStatement", ds, "region", "total");
		assertEquals(List.of("America=7.0", "Europe=15.0"), fixture.amountsByMember("BigQueryStatement"));
	}

	@Test
	void storageReadSchema() throws Exception {
		// The XML escape &gt; makes the restriction "units > 1". useStorageApi sends the read
		// through the Storage read API.
		final OlapBuilderGoogleBigqueryDataSource ds = fixture.dataSource("<goBigqueryDS name='bq' projectId='demo-project' datasetId='shop'"
				+ " serviceAccountPrivateKey='" + OlapGoogleStubFixture.KEY_FILE + "'><goBigqueryTableDT id='t1' name='sales' tableId='sales' useStorageApi='true'"
				+ " restrictions='units &gt; 1'/></goBigqueryDS>");
		fixture.discover(ds);
		fixture.load("BigQueryStorage", ds, "region", "amount");

		// the sales of more than one unit: Europe 20.5 + 5, America 7 + 30
		assertEquals(List.of("Europe=25.5", "America=37.0"), fixture.amountsByMember("BigQueryStorage"));
	}
}
