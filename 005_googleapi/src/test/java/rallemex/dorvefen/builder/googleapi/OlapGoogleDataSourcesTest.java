package rallemex.dorvefen.builder.googleapi;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryDataSource;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryBaseDataTable;
import rallemex.dorvefen.builder.googleapi.bigquery.datasource.OlapBuilderGoogleBigqueryStatementDataTable;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleSpreadsheetDataSource;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleSpreadsheetDataTable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A BigQuery table and a Drive spreadsheet read through their data sources from the Google API replacement
 * (stubs/google), signed in with a service-account key made for it.
 */
class OlapGoogleDataSourcesTest {

	static OlapGoogleStubFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapGoogleStubFixture.get();
	}

	@Test
	void bigQueryTable() {
		final OlapBuilderGoogleBigqueryDataSource ds = new OlapBuilderGoogleBigqueryDataSource(null, OlapGoogleStubFixture.KEY_FILE);
		ds.setName("bq");
		ds.setProjectId("demo-project");
		ds.setDatasetId("shop");
		assertEquals(List.of("orders"), fixture.discoverTableNames(ds));
		final OlapBuilderGoogleBigqueryBaseDataTable table = ds.createEmptyDiscoverTable("orders");
		ds.addTable(table);

		final List<List<Object>> rows = fixture.read(ds, table);

		assertEquals(List.of("id LONG INT64", "customer STRING STRING", "amount DOUBLE FLOAT64", "paid BOOLEAN BOOL", "day DATE DATE",
				"created DATETIME TIMESTAMP"), columns(table));
		assertEquals(List.of(
				Arrays.asList(1L, "Alice", 10.5, true, new LocalDate(2024, 1, 5), new LocalDateTime(2024, 1, 5, 10, 0, 0)),
				Arrays.asList(2L, "Bob", 20.25, false, new LocalDate(2024, 2, 10), new LocalDateTime(2024, 2, 10, 8, 30, 15, 250)),
				Arrays.asList(3L, null, 7.0, true, new LocalDate(2024, 3, 15), null)), rows);
	}

	@Test
	void bigQueryStatement() {
		final OlapBuilderGoogleBigqueryDataSource ds = new OlapBuilderGoogleBigqueryDataSource(null, OlapGoogleStubFixture.KEY_FILE);
		ds.setName("bq-statement");
		ds.setProjectId("demo-project");
		// without a dataset, the tables of every dataset of the project, named "dataset.table"
		assertEquals(List.of("shop.orders"), fixture.discoverTableNames(ds));
		final OlapBuilderGoogleBigqueryStatementDataTable table = new OlapBuilderGoogleBigqueryStatementDataTable("amounts",
				"SELECT customer, amount FROM `demo-project.shop.orders`");
		ds.addTable(table);

		final List<List<Object>> rows = fixture.read(ds, table);

		assertEquals(List.of("customer STRING STRING", "amount DOUBLE FLOAT64"), columns(table));
		assertEquals(List.of(Arrays.asList("Alice", 10.5), Arrays.asList("Bob", 20.25), Arrays.asList(null, 7.0)), rows);
	}

	@Test
	void spreadsheet() {
		final OlapBuilderGoogleSpreadsheetDataSource ds = new OlapBuilderGoogleSpreadsheetDataSource(null, OlapGoogleStubFixture.KEY_FILE, "Sales sheet");
		ds.setName("sheets");
		assertEquals(List.of("Orders", "Empty"), fixture.discoverTableNames(ds));
		final OlapBuilderGoogleSpreadsheetDataTable table = ds.createEmptyDiscoverTable("Orders");
		ds.addTable(table);

		final List<List<Object>> rows = fixture.read(ds, table);

		assertEquals(List.of("Region STRING EXCEL", "City STRING EXCEL", "Amount DOUBLE EXCEL", "Paid BOOLEAN EXCEL", "Day DATETIME EXCEL"), columns(table));
		assertEquals(List.of(
				Arrays.asList("Europe", "Paris", 10.0, true, new LocalDateTime(2024, 1, 5, 0, 0)),
				Arrays.asList("Europe", "Berlin", 20.5, false, new LocalDateTime(2024, 2, 10, 0, 0)),
				Arrays.asList("America", "Lima", 7.0, true, new LocalDateTime(2024, 3, 15, 0, 0))), rows);
	}

	/// "name TYPE [table type]" of each selected column
	private static List<String> columns(OlapBuilderBaseDataTable<?> table) {
		final List<String> columns = new ArrayList<>();
		for (IOlapBuilderDataColumnDef column : table.getSelectedColumns()) {
			final OlapBuilderInputType type = column.getType();
			columns.add((column.getName() + " " + type + " " + (column.getTableType() == null ? "" : column.getTableType())).trim());
		}
		return columns;
	}
}
