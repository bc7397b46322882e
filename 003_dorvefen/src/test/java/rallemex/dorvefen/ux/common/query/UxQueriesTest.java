package rallemex.dorvefen.ux.common.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.PersistentString;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.restapi.client.reply.table.RestApiClientTable;
import rallemex.dorvefen.restapi.client.request.schema.infos.RestApiClientLoadedSchemas;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UX queries on the CSV "Sales" schema, parsed and run as UxRequestProcessor does. The engine has
 * no licence (none can be had in this build), so apart from the licence check itself the handlers
 * run below that check.
 */
class UxQueriesTest {

	static UxQueryTestSupport ux;

	@BeforeAll
	static void setup() throws Exception {
		// One support instance serves every nested class. @BeforeAll needs a static method here.
		ux = UxQueryTestSupport.get();
	}

	static JsonObject payload(JsonObject reply) {
		// Fails the test unless the reply status is ok. The reply::toString supplier is only
		// called to build the failure message.
		assertEquals("ok", reply.get("status").getAsString(), reply::toString);
		return reply.getAsJsonObject("payload");
	}

	@Nested
	class LicenceCheck {
		@Test
		void withoutLicenceAQueryAnswersTheUnlicensedPayload() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/mdx/ExecuteMdxScript", "schemaName", OlapCsvSalesFixture.SCHEMA,
					"script", "SELECT FROM [Sales]");
			// Precondition: the engine must have no licence, or the reply below would be a query
			// result and the test would show nothing about the check.
			assertTrue(call.requestContext.getOlapEngineComponent().getLixContent().isMissing());

			// execute() goes through the licence check, unlike executeBelowLicenceCheck() in the
			// other tests.
			final JsonObject payload = payload(call.json(call.execute()));
			assertTrue(payload.get("missing").getAsBoolean());
			assertEquals(UxQueryTestSupport.USER, payload.get("userName").getAsString());
			assertFalse(payload.has("results"));
		}

		@Test
		void throughTheRequestProcessor() throws Exception {
			final UxQueryTestSupport.Written written = ux.process("/console/admin/LoadedSchemas");
			final JsonObject payload = payload(JsonParser.parseString(written.body()).getAsJsonObject());
			assertTrue(payload.get("missing").getAsBoolean(), written::body);
			// Admin.loadedSchemas finds the schema name when run below the check, so its absence
			// here shows the handler did not run.
			assertFalse(written.body().contains(OlapCsvSalesFixture.SCHEMA), written::body);
		}
	}

	@Nested
	class Console {
		@Test
		void initData() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/ConsoleInitData/dorveFen/console/admin");
			final JsonObject payload = payload(call.json(call.executeBelowLicenceCheck()));
			assertEquals("admin", payload.get("appType").getAsString());
			assertEquals(UxQueryTestSupport.USER, payload.get("userName").getAsString());
			assertFalse(payload.getAsJsonArray("useCases").isEmpty());
			assertFalse(payload.getAsJsonArray("apps").isEmpty());
		}

		@Test
		void userInfo() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/ConsoleUserInfo");
			final JsonObject result = payload(call.json(call.executeBelowLicenceCheck())).getAsJsonObject("result");
			assertEquals(UxQueryTestSupport.USER, result.get("userName").getAsString());
			assertTrue(result.get("administrator").getAsBoolean());
		}
	}

	@Nested
	class Builder {
		@Test
		void dataSourcesOfTheSchema() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/builder/DataSources", "schemaFile", ux.fixture.schemaFile.getName());
			final String body = call.write(call.executeBelowLicenceCheck()).body();
			assertTrue(body.contains("\"status\":\"ok\""), body);
			assertTrue(body.contains("\"text\":\"CSV\""), body);
		}
	}

	@Nested
	class Mdx {
		@Test
		void executeMdxScript() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/mdx/ExecuteMdxScript", "schemaName", OlapCsvSalesFixture.SCHEMA,
					"script", "SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]");
			final JsonObject result = payload(call.json(call.executeBelowLicenceCheck())).getAsJsonObject("result");
			assertFalse(result.has("error"), result::toString);
			final String text = result.toString();
			assertTrue(text.contains("Europe") && text.contains("America"), text);
			// Expected sums from the fixture: Europe 10 + 20 + 5 = 35, America 30 + 7 = 37.
			assertTrue(text.contains("35") && text.contains("37"), text);
		}

		@Test
		void tidyExecuteMdxScriptThroughTheRestApi() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse(UxApi.REST, "/console/mdx/TidyExecuteMdxScript", "schemaName", OlapCsvSalesFixture.SCHEMA,
					"script", "SELECT [Measures].[Amount] ON 0, [Geo].[Region].[Region].AllMembers ON 1 FROM [Sales]", "json", "true");
			final JsonArray results = payload(call.json(call.executeBelowLicenceCheck())).getAsJsonArray("results");
			assertEquals(1, results.size(), results::toString);
			// the rows: the members of axis 1; the column of the cells: Europe 10 + 20 + 5, America 30 + 7
			final JsonObject table = results.get(0).getAsJsonObject();
			// Index 1 of infos is axis 1. Its first entry carries the member captions in row
			// order.
			assertEquals("[\"Europe\",\"America\"]", table.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().get("captions").toString());
			// Index 1 of columns is expected to be the Amount measure, which the name check below
			// confirms.
			final JsonObject cells = table.getAsJsonArray("columns").get(1).getAsJsonObject();
			assertEquals("Amount", cells.get("name").getAsString());
			assertEquals("[35.0,37.0]", cells.get("values").toString());
		}

		@Test
		void completion() throws Exception {
			// SELECT [Ge: the dimension Geo of the schema, then the functions starting with Ge
			final List<String> geo = List.of("[Geo]", "Generate", "GetFilterInfo");
			// The offset is the caret at the end of the text: "SELECT [Ge" is 10 characters.
			assertEquals(geo, completions("/console/mdx/MdxCompletion", "schemaName", OlapCsvSalesFixture.SCHEMA, "mdx", "SELECT [Ge", "offset", "10"));
			assertEquals(geo, completions("/console/builder/CodeCompletion", "schemaName", OlapCsvSalesFixture.SCHEMA, "mdx", "SELECT [Ge", "offset", "10"));
			// no schema: the functions only
			assertEquals(geo.subList(1, 3), completions("/console/mdx/MdxCompletion", "mdx", "SELECT [Ge", "offset", "10"));
			// after a member of the schema (7 + 6 + 6 + 8 = 27 characters): its children
			assertEquals(List.of("[Europe]", "[America]"), completions("/console/mdx/MdxCompletion", "schemaName", OlapCsvSalesFixture.SCHEMA,
					"mdx", "SELECT [Geo].[Geo].[World].", "offset", "27"));
		}

		List<String> completions(String pathInfo, String... nameValues) throws Exception {
			final UxQueryTestSupport.Call call = ux.parse(pathInfo, nameValues);
			final List<String> completions = new ArrayList<>();
			// The list keeps the server's order, and assertEquals on lists compares order as well
			// as content.
			for (JsonElement suggestion : payload(call.json(call.executeBelowLicenceCheck())).getAsJsonObject("result").getAsJsonArray("suggestions")) {
				completions.add(suggestion.getAsJsonObject().get("completion").getAsString());
			}
			return completions;
		}

		@Test
		void executeMdxScriptOnAnUnknownSchema() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/mdx/ExecuteMdxScript", "schemaName", "NoSuchSchema",
					"script", "SELECT FROM [NoSuchSchema]");
			final JsonObject result = payload(call.json(call.executeBelowLicenceCheck())).getAsJsonObject("result");
			assertTrue(result.has("error"), result::toString);
		}

		@Test
		void deletingTheRootNodeOfTheMdxTreeKeepsItsQueries() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/mdx/DeleteMdxFile", "treeId", "ic3-mdx-queries", "nodeId", "/");
			// The repository directory comes from the request context and may not exist yet, hence
			// createDirectories before the write.
			final File base = call.requestContext.getStringsRepository().getRepository(PersistentString.PersistentStringType.MDX).getRepositoryBaseDirectory();
			final Path query = base.toPath().resolve("kept.icc-mdx");
			Files.createDirectories(base.toPath());
			Files.writeString(query, "SELECT FROM [Sales]", StandardCharsets.UTF_8);
			try {
				final JsonObject payload = payload(call.json(call.executeBelowLicenceCheck()));
				// The root node is not deleted: performed is false and the file is still there.
				assertFalse(payload.getAsJsonObject("result").get("performed").getAsBoolean(), payload::toString);
				assertTrue(Files.isRegularFile(query));
			} finally {
				// Deleted in finally so the query never shows up in other tests of the MDX
				// repository.
				Files.deleteIfExists(query);
			}
		}
	}

	@Nested
	class Admin {
		@Test
		void loadedSchemas() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/admin/LoadedSchemas");
			final String body = call.write(call.executeBelowLicenceCheck()).body();
			assertTrue(body.contains("\"status\":\"ok\""), body);
			assertTrue(body.contains("\"text\":\"" + OlapCsvSalesFixture.SCHEMA + "\""), body);
		}

		@Test
		void loadedSchemasReadByTheRestClient() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse(UxApi.REST, "/console/admin/LoadedSchemas");
			final byte[] body = call.write(call.executeBelowLicenceCheck()).body().getBytes(StandardCharsets.UTF_8);
			// The loaded-schemas reply is parsed back into a table, as the REST client would read
			// it.
			final RestApiClientTable table = (RestApiClientTable) new RestApiClientLoadedSchemas().parseResponse(body).getPayload();
			final ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Autoflush and UTF-8 keep the captured bytes complete and decodable with the same
			// charset below.
			table.prettyPrint(new PrintStream(printed, true, StandardCharsets.UTF_8));
			// \\R matches any line break, so the split does not depend on the separator println
			// writes on this platform.
			final String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
			// The header columns are tab-separated, in this fixed order.
			assertEquals("group\tschema\tschemaDataUpdateTime\tschemaRefreshTimeStart\tschemaRAM\tschemaStatus", lines[0]);
			// the Sales row: no group, then the schema; its status last
			assertTrue(Arrays.stream(lines).anyMatch(line -> line.startsWith("\t" + OlapCsvSalesFixture.SCHEMA + "\t") && line.endsWith("\tLOADED")), printed::toString);
		}

		@Test
		void rolesFile() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/admin/RolesFile");
			final JsonObject payload = payload(call.json(call.executeBelowLicenceCheck()));
			assertEquals("dorveFenRoles.icc-roles", payload.get("fileName").getAsString());
			assertTrue(payload.has("content") && payload.has("save"), payload::toString);
		}

		@Test
		void serverStatus() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/admin/ServerStatus");
			final String body = call.write(call.executeBelowLicenceCheck()).body();
			assertTrue(body.contains("\"status\":\"ok\""), body);
		}

		@Test
		void logFiles(@TempDir Path logs) throws Exception {
			Files.writeString(logs.resolve("dorveFen.log"), "started");
			// System.setProperty returns the earlier value, which the finally block puts back.
			// When there was none, the property is cleared instead, because System.setProperty
			// rejects a null value. Later tests in the same JVM then see the log directory as it
			// was.
			final String previous = System.setProperty(DorveFenServerConfiguration.IC_CUBE_LOG_DIRECTORY, logs.toString());
			try {
				final UxQueryTestSupport.Call call = ux.parse("/console/admin/LogFiles");
				final String body = call.write(call.executeBelowLicenceCheck()).body();
				assertTrue(body.contains("\"status\":\"ok\""), body);
				assertTrue(body.contains("\"text\":\"dorveFen.log\""), body);
			} finally {
				if (previous != null) {
					System.setProperty(DorveFenServerConfiguration.IC_CUBE_LOG_DIRECTORY, previous);
				} else {
					System.clearProperty(DorveFenServerConfiguration.IC_CUBE_LOG_DIRECTORY);
				}
			}
		}
	}

	/**
	 * Offline snapshots of a schema "UxOff" (Region, Amt: all 72) of its own.
	 */
	@Nested
	class Offline {
		/**
		 * 35 + 37 = 72, the total in the class comment.
		 */
		static final String CSV = "Region,Amt\nEurope,35\nAmerica,37\n";

		static final String SCHEMA_XML = """
				<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
				<schemaFactory>
				  <schemaDefinition name="UxOff">
				    <dataSources>
				      <directoryDS directory="$CSV" name="CSV">
				        <csvDataTable csvseparator="," id="uxoff" name="uxoff.csv">
				          <column name="Region" type="STRING" tableType="STRING" selected="true" index="0"/>
				          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="1"/>
				        </csvDataTable>
				      </directoryDS>
				    </dataSources>
				    <dimensions>
				      <multiLevelDimension dataTableId="uxoff" id="Geo" name="Geo">
				        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Geo" isDefault="true">
				          <level name="Region" nameUnique="true" keyUnique="true"><nameCol name="Region"/><orderType>NONE</orderType></level>
				        </multiLevelHierarchy>
				      </multiLevelDimension>
				    </dimensions>
				    <cubes>
				      <cube id="uxoff-cube" name="UxOff">
				        <defaultFacts measureGroupName="default" dataTableId="uxoff">
				          <links dimensionId="Geo"><link><from name="Region"/><to name="Region"/></link></links>
				          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
				        </defaultFacts>
				      </cube>
				    </cubes>
				  </schemaDefinition>
				</schemaFactory>
				""";

		@Test
		void createListAndRestoreASnapshot() throws Exception {
			ux.fixture.loadSchema("UxOff", "uxoff.csv", CSV, SCHEMA_XML);
			try {
				// Read before the snapshot. It is compared later with the amounts after creation
				// and after the restore.
				final JsonObject before = amounts();
				assertEquals("[35.0,37.0]", before.getAsJsonArray("VALUE").toString());

				final UxQueryTestSupport.Call create = ux.parse("/console/admin/SchemaCreateOffline", "schemaName", "UxOff");
				payload(create.json(create.executeBelowLicenceCheck()));
				// the loaded schema stays as it was
				assertEquals(before, amounts());

				// named after the definition file (UxOff.icc-schema) and the time
				final UxQueryTestSupport.Call offlines = ux.parse("/console/admin/Offlines");
				String snapshot = null;
				for (JsonElement row : payload(offlines.json(offlines.executeBelowLicenceCheck())).getAsJsonObject("table").getAsJsonArray("rows")) {
					final JsonArray cells = row.getAsJsonObject().getAsJsonArray("cells");
					// Keeps the last matching row. The snapshot stays null when no row names
					// UxOff, which the assertNotNull below reports.
					if ("UxOff".equals(cells.get(0).getAsJsonObject().get("text").getAsString())) {
						snapshot = cells.get(1).getAsJsonObject().get("text").getAsString();
					}
				}
				assertNotNull(snapshot);
				// A snapshot name starts with the schema name followed by @.
				assertTrue(snapshot.startsWith("UxOff@"), snapshot);

				// the data source changes; the snapshot keeps what was read
				Files.writeString(ux.fixture.root.toPath().resolve("data/csv/uxoff.csv"), "Region,Amt\nEurope,1\n");
				final UxQueryTestSupport.Call restore = ux.parse("/console/admin/RestoreOffline", "schemaName", "UxOff", "offlineSnapshot", snapshot);
				payload(restore.json(restore.executeBelowLicenceCheck()));
				assertEquals(before, amounts());
			} finally {
				// Unloads in finally so UxOff never stays loaded for later tests, whichever
				// assertion fails first.
				new OlapLoadSchemaHelper(ux.fixture.newRequestContext()).unloadSchema("UxOff", -1, -1);
			}
		}

		/**
		 * The cells of the amounts of the regions.
		 */
		JsonObject amounts() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/console/mdx/ExecuteMdxScript", "schemaName", "UxOff",
					"script", "SELECT [Measures].[Amt] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [UxOff]");
			final JsonObject result = payload(call.json(call.executeBelowLicenceCheck())).getAsJsonObject("result");
			assertFalse(result.has("error"), result::toString);
			return result.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("dataSet").getAsJsonObject("table").getAsJsonObject("cells");
		}
	}

	@Nested
	class Errors {
		@Test
		void unknownQueryName() throws Exception {
			// An unknown query name under the console fails at parse time, before any handler
			// runs.
			final UxQueryParserException ex = assertThrows(UxQueryParserException.class, () -> ux.parse("/console/admin/NoSuchQuery"));
			assertEquals(UxErrorCode.REQUEST_UNKNOWN, ex.getError().getCode());

			// the reply UxRequestProcessor writes for it (parsing comes before the licence check)
			final JsonObject json = JsonParser.parseString(ux.process("/console/admin/NoSuchQuery").body()).getAsJsonObject();
			assertEquals("error", json.get("status").getAsString());
			assertEquals("UX_REQUEST_UNKNOWN", json.getAsJsonObject("payload").get("code").getAsString());
			assertTrue(json.getAsJsonObject("payload").get("message").getAsString().contains("NoSuchQuery"), json::toString);
		}

		@Test
		void pathOutsideTheConsoleIsNotFound() throws Exception {
			final UxQueryTestSupport.Call call = ux.parse("/no/such/path");
			final UxQueryTestSupport.Written written = call.write(call.executeBelowLicenceCheck());
			// A path outside the console parses without throwing, unlike an unknown query name,
			// and answers 404 with the path in the body.
			assertEquals(404, written.status());
			assertTrue(written.body().contains("/no/such/path"), written.body());
		}

	}
}
