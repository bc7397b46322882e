package rallemex.dorvefen.server;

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
}
