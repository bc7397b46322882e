package rallemex.dorvefen.builder.googleapi;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.googleapi.searchconsole.datasource.OlapBuilderGoogleSearchConsole4DataSource;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The search analytics of a Search Console site, read through its data source from the Google API replacement
 * (stubs/google).
 */
class OlapGoogleSearchConsoleTest {

	static OlapGoogleStubFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapGoogleStubFixture.get();
	}

	@Test
	void searchConsoleSchema() throws Exception {
		// The domain is a full site URL with its trailing slash.
		final OlapBuilderGoogleSearchConsole4DataSource ds = fixture.dataSource("<GSCDataSource name='gsc' domain='https://www.shop.example/'"
				+ " serviceAccountPrivateKey='" + fixture.keyPath + "' startDate='2024-01-01' endDate='2024-01-31'><GSCDataTable id='t1' name='queries'"
				+ " dimensions='query'/></GSCDataSource>");
		fixture.discover(ds);
		// The column names are the ones discovery gives: "D-" before the dimension and "M-" before
		// the metric.
		fixture.load("SearchConsole", ds, "D-query", "M-CLICKS");

		// the clicks of January: boots 1, shoes 4 + 6
		assertEquals(List.of("boots=1.0", "shoes=10.0"), fixture.amountsByMember("SearchConsole"));
	}

	@Test
	void searchConsoleByWeeks() throws Exception {
		// 2024-01-01 to 2024-02-29 spans 60 days, which is eight full weeks and four days.
		final OlapBuilderGoogleSearchConsole4DataSource ds = fixture.dataSource("<GSCDataSource name='gsc' domain='https://www.shop.example/'"
				+ " serviceAccountPrivateKey='" + fixture.keyPath + "' startDate='2024-01-01' endDate='2024-02-29'><GSCDataTable id='t1' name='queries'"
				+ " dimensions='query' maxDaysForSingleQuery='7'/></GSCDataSource>");
		fixture.discover(ds);
		fixture.load("SearchConsoleByWeeks", ds, "D-query", "M-CLICKS");

		// one request a week: the weeks with no clicks (from 2024-01-08) are passed over, February's shoes 100 are read
		assertEquals(List.of("boots=1.0", "shoes=110.0"), fixture.amountsByMember("SearchConsoleByWeeks"));
	}
}
