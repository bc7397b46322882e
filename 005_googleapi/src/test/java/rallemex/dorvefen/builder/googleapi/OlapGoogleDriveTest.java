package rallemex.dorvefen.builder.googleapi;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleCsvDataSource;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleSpreadsheetDataSource;
import rallemex.dorvefen.builder.googleapi.drive.datasource.OlapBuilderGoogleSpreadsheetDataTable;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A spreadsheet and a CSV file of Google Drive read through their data sources from the Google API replacement
 * (stubs/google).
 */
class OlapGoogleDriveTest {

	static OlapGoogleStubFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapGoogleStubFixture.get();
	}

	@Test
	void spreadsheet() throws Exception {
		// "Sales sheet" is the spreadsheet's Drive file name.
		final OlapBuilderGoogleSpreadsheetDataSource ds = new OlapBuilderGoogleSpreadsheetDataSource(null, OlapGoogleStubFixture.KEY_FILE, "Sales sheet");
		ds.setName("sheets");
		// Every sheet is listed in spreadsheet order, the sheet with no rows included.
		assertEquals(List.of("Orders", "Empty"), fixture.discoverTableNames(ds));
		final OlapBuilderGoogleSpreadsheetDataTable table = ds.createEmptyDiscoverTable("Orders");
		ds.addTable(table);

		final List<List<Object>> rows = fixture.read(ds, table);

		// Every column has the source EXCEL. The dates come back as DATETIME at midnight.
		assertEquals(List.of("Region STRING EXCEL", "City STRING EXCEL", "Amount DOUBLE EXCEL", "Paid BOOLEAN EXCEL", "Day DATETIME EXCEL"),
				OlapGoogleStubFixture.columns(table));
		assertEquals(List.of(
				Arrays.asList("Europe", "Paris", 10.0, true, new LocalDateTime(2024, 1, 5, 0, 0)),
				Arrays.asList("Europe", "Berlin", 20.5, false, new LocalDateTime(2024, 2, 10, 0, 0)),
				Arrays.asList("America", "Lima", 7.0, true, new LocalDateTime(2024, 3, 15, 0, 0))), rows);

		fixture.load("DriveSpreadsheet", ds, "Region", "Amount");
		// Europe 10 + 20.5, America 7
		assertEquals(List.of("Europe=30.5", "America=7.0"), fixture.amountsByMember("DriveSpreadsheet"));
	}

	@Test
	void csvSchema() throws Exception {
		final OlapBuilderGoogleCsvDataSource ds = new OlapBuilderGoogleCsvDataSource(null, OlapGoogleStubFixture.KEY_FILE);
		ds.setName("csv");
		// Only CSV files are listed, so the spreadsheet of the other test does not appear.
		assertEquals(List.of("sales.csv"), fixture.discoverTableNames(ds));
		ds.addTable(ds.createEmptyDiscoverTable("sales.csv"));
		// Discovery runs after the table is added, so its columns come from the CSV header.
		fixture.discover(ds);
		fixture.load("DriveCsv", ds, "Region", "Amount");

		// Europe 10 + 20 + 5, America 30 + 7
		assertEquals(List.of("Europe=35.0", "America=37.0"), fixture.amountsByMember("DriveCsv"));
	}
}
