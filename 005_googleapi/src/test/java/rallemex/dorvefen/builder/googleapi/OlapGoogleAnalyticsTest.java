package rallemex.dorvefen.builder.googleapi;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.googleapi.analytics.datasource.OlapBuilderGoogleAnalyticsDataSource;
import rallemex.dorvefen.builder.googleapi.analytics.datasource.OlapBuilderGoogleAnalyticsGenericDataTable;
import rallemex.dorvefen.builder.googleapi.ga4.datasource.OlapBuilderGoogleAnalytics4DataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Reports of Google Analytics, read through their data sources from the Google API replacement (stubs/google): a view
 * of Analytics v3 (REST) and a Google Analytics 4 property (Data API, gRPC).
 */
class OlapGoogleAnalyticsTest {

	static OlapGoogleStubFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapGoogleStubFixture.get();
	}

	@Test
	void analyticsSchema() throws Exception {
		// no account given: the account is the one whose view's website ends so
		final OlapBuilderGoogleAnalyticsDataSource ds = new OlapBuilderGoogleAnalyticsDataSource(null, OlapGoogleStubFixture.KEY_FILE, null, "shop.example");
		ds.setName("ga");
		ds.addTable(new OlapBuilderGoogleAnalyticsGenericDataTable("visits", "ga:country", "ga:visits"));
		fixture.discover(ds);
		fixture.load("Analytics", ds, "ga:country", "ga:visits");

		// France 10 + 6, Spain 4 + 3
		assertEquals(List.of("France=16.0", "Spain=7.0"), fixture.amountsByMember("Analytics"));
	}

	@Test
	void analytics4Schema() throws Exception {
		final OlapBuilderGoogleAnalytics4DataSource ds = fixture.dataSource("<GA4DataSource name='ga4' propertyId='123456' serviceAccountPrivateKey='"
				+ fixture.keyPath + "' startDate='2024-01-01' endDate='2024-02-29'><GA4DataTable id='t1' name='sessions' dimensions='country'"
				+ " metrics='sessions'/></GA4DataSource>");
		final OlapBuilderBaseDataTable<?> table = fixture.discover(ds);
		// the metrics come as text: the user types the column a number
		assertEquals(List.of("country STRING D-country", "sessions STRING M-sessions", "icEndLoadDate DATE iCube"), OlapGoogleStubFixture.columns(table));
		((OlapBuilderDataColumn) table.getSelectedColumn("sessions")).setType(OlapBuilderInputType.LONG);
		fixture.load("Analytics4", ds, "country", "sessions");

		// the sessions of January and February: France 10 + 6, Spain 4
		assertEquals(List.of("France=16.0", "Spain=4.0"), fixture.amountsByMember("Analytics4"));
	}

	@Test
	void analytics4ReadClosesItsClients() throws Exception {
		final OlapBuilderGoogleAnalytics4DataSource ds = fixture.dataSource("<GA4DataSource name='ga4read' propertyId='123456' serviceAccountPrivateKey='"
				+ fixture.keyPath + "' startDate='2024-01-01' endDate='2024-02-29'><GA4DataTable id='t1' name='sessions' dimensions='country'"
				+ " metrics='sessions'/></GA4DataSource>");
		final Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
		final OlapBuilderBaseDataTable<?> table = fixture.discover(ds);
		final List<IOlapBuilderTableRow> rows = new ArrayList<>();
		final OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool();
		try {
			OlapBuilderTableHelper.readTabularData(fixture.context, null, pool, null, table, rows::add);
		} finally {
			pool.close();
		}
		// France and Spain
		assertEquals(2, rows.size());
		// the Data API client of the discovery and of a page runs on its own "Gax-" threads, which end once it is closed
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Gax-")) {
				thread.join(5000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}
}
