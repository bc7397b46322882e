package rallemex.dorvefen.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.http.HttpResponse;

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
