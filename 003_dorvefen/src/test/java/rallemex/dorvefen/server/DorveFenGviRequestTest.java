package rallemex.dorvefen.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GVI requests through GviServlet to the engine's GVI request processor.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenGviRequestTest {

	@Test
	void getSchemasThenExecuteMdx() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final String user = DorveFenServerFixture.USER;
		final String password = DorveFenServerFixture.PASSWORD;

		final HttpResponse<String> schemas = fixture.gvi(user, password, "action", "getSchemas");
		assertEquals(200, schemas.statusCode());
		assertTrue(schemas.body().contains("\"status\":\"ok\""), schemas.body());
		assertTrue(schemas.body().contains("{\"v\":\"" + DorveFenServerFixture.SCHEMA + "\"}"), schemas.body());

		final HttpResponse<String> mdx = fixture.gvi(user, password, "action", "executeMdx", "schema", DorveFenServerFixture.SCHEMA,
				"mdx", "SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]");
		assertEquals(200, mdx.statusCode());
		assertTrue(mdx.body().contains("\"status\":\"ok\""), mdx.body());
		assertTrue(mdx.body().contains("Europe") && mdx.body().contains("America"), mdx.body());
		assertTrue(mdx.body().contains("35") && mdx.body().contains("37"), mdx.body());
	}

	@Test
	void reportingMetaInfoOfAUserWithoutLocale() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		// alice's entry in the users file has no locale: she gets English
		final HttpResponse<String> info = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD,
				"action", "getReportingMetaInfo", "version", "8.4.0", "withoutSchemaInfo", "true");
		assertEquals(200, info.statusCode());
		assertTrue(info.body().contains("\"status\":\"ok\""), info.body());
		// the user part of the meta info, its quotes escaped in the JSON string of the cell
		assertTrue(info.body().contains("\\u0022name\\u0022:\\u0022alice\\u0022"), info.body());
		assertTrue(info.body().contains("\\u0022authType\\u0022:\\u0022HTTP Basic\\u0022,\\u0022locale\\u0022:\\u0022en\\u0022"), info.body());
	}

	@Test
	void savedReportsAnswerThePathAndPermalinkOfOpenReport() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final String user = DorveFenServerFixture.USER;
		final String password = DorveFenServerFixture.PASSWORD;
		final String shared = "/ic3-report/data/shared";

		// saved as rA in the new folder old of the shared reports (the pre-8 report tree)
		final HttpResponse<String> saveAs = fixture.gvi(user, password, "action", "saveAsReport", "overwrite", "false",
				"reportName", "rA", "reportFolderUuid", shared + "/old", "report", "{\"a\":1}");
		final HttpResponse<String> open = fixture.gvi(user, password, "action", "openReport", "reportName", "/shared/old/rA");
		assertEquals("/shared/old/rA", field(open, "reportPath"));
		assertTrue(field(open, "reportPermaLink").endsWith("?name=/shared/old/rA"), open.body());
		assertEquals(field(open, "reportPath"), field(saveAs, "reportPath"));
		assertEquals(field(open, "reportPermaLink"), field(saveAs, "reportPermaLink"));

		final HttpResponse<String> save = fixture.gvi(user, password, "action", "saveReport",
				"reportUuid", field(open, "reportUuid"), "reportName", "rA", "report", "{\"a\":2}");
		assertEquals(field(open, "reportPath"), field(save, "reportPath"));
		assertEquals(field(open, "reportPermaLink"), field(save, "reportPermaLink"));

		final HttpResponse<String> rename = fixture.gvi(user, password, "action", "renameReport", "overwrite", "false",
				"reportUuid", shared + "/old/rA", "reportName", "rA", "reportNewName", "rB", "reportFolderUuid", shared + "/old");
		final HttpResponse<String> openRenamed = fixture.gvi(user, password, "action", "openReport", "reportName", "/shared/old/rB");
		assertTrue(field(openRenamed, "reportPermaLink").endsWith("?name=/shared/old/rB"), openRenamed.body());
		assertEquals(field(openRenamed, "reportPermaLink"), field(rename, "reportPermaLink"));

		final HttpResponse<String> move = fixture.gvi(user, password, "action", "moveReport", "overwrite", "false",
				"reportUuid", shared + "/old/rB", "toReportFolderUuid", shared);
		final HttpResponse<String> openMoved = fixture.gvi(user, password, "action", "openReport", "reportName", "/shared/rB");
		assertTrue(field(openMoved, "reportPermaLink").endsWith("?name=/shared/rB"), openMoved.body());
		assertEquals(field(openMoved, "reportPermaLink"), field(move, "reportPermaLink"));
	}

	@Test
	void autocompleteOfAMeasureAfterTheMeasuresDimension() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final String mdx = "SELECT [Measures].[Am";
		final HttpResponse<String> reply = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD,
				"action", "getAutocomplete", "schema", DorveFenServerFixture.SCHEMA, "mdx", mdx, "autocompletePos", String.valueOf(mdx.length()),
				"autocompleteContextType", "cube", "autocompleteContextValue", DorveFenServerFixture.SCHEMA);
		assertTrue(reply.body().contains("\"rows\":[{\"c\":[{\"v\":\"Amount\"},{\"v\":\"[Amount]\"}]}]"), reply.body());
	}

	@Test
	void tableWithAnEmptyRowIsFormattedAsExcel() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final HttpResponse<String> reply = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD,
				"action", "formatData", "inputFormat", "table", "outputFormat", "excel", "data", "[[\"Europe\",35],[]]");
		assertEquals(200, reply.statusCode());
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", reply.headers().firstValue("Content-Type").orElse(""));
	}

	/**
	 * The value of the key in the JSON of the report-info cell (its quotes escaped).
	 */
	private static String field(HttpResponse<String> reply, String key) {
		final Matcher matcher = Pattern.compile("\\\\u0022" + key + "\\\\u0022:\\\\u0022(.*?)\\\\u0022").matcher(reply.body());
		assertTrue(matcher.find(), reply.body());
		return matcher.group(1);
	}

	@Test
	void executeMdxAsTidyTable() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final HttpResponse<String> mdx = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD, "action", "executeMdx",
				"schema", DorveFenServerFixture.SCHEMA, "tableFormat", "tidy",
				"mdx", "SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]");
		assertEquals(200, mdx.statusCode());
		final JsonObject reply = JsonParser.parseString(mdx.body()).getAsJsonObject();
		assertEquals("ok", reply.get("status").getAsString(), mdx::body);
		// the rows: the members of axis 1; the column of the cells: Europe 10 + 20 + 5, America 30 + 7
		final JsonObject table = reply.getAsJsonObject("table");
		assertEquals("[\"Europe\",\"America\"]", table.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().get("captions").toString());
		final JsonObject cells = table.getAsJsonArray("columns").get(1).getAsJsonObject();
		assertEquals("Amount", cells.get("name").getAsString());
		assertEquals("[35.0,37.0]", cells.get("values").toString());
	}
}
