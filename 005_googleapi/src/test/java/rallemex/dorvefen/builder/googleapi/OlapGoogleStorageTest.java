package rallemex.dorvefen.builder.googleapi;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.googleapi.storage.datasource.OlapBuilderGoogleStorageDataSource;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A CSV object of a Cloud Storage bucket, read through its data source from the Google API replacement (stubs/google).
 */
class OlapGoogleStorageTest {

	static OlapGoogleStubFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = OlapGoogleStubFixture.get();
	}

	@Test
	void storageSchema() throws Exception {
		final OlapBuilderGoogleStorageDataSource ds = new OlapBuilderGoogleStorageDataSource(null, OlapGoogleStubFixture.KEY_FILE);
		ds.setName("gcs");
		// The bucket has to be set before the objects can be listed.
		ds.setBucketName("demo-bucket");
		// Only the one CSV object of the bucket is listed.
		assertEquals(List.of("stores.csv"), fixture.discoverTableNames(ds));
		ds.addTable(ds.createEmptyDiscoverTable("stores.csv"));
		// Discovery runs after the table is added, so its columns come from the CSV header.
		fixture.discover(ds);
		fixture.load("Storage", ds, "Region", "Amount");

		// Europe 12 + 8, Asia 40
		assertEquals(List.of("Europe=20.0", "Asia=40.0"), fixture.amountsByMember("Storage"));
	}
}
