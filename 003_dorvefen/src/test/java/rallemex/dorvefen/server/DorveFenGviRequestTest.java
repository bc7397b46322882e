package rallemex.dorvefen.server;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GVI requests through GviServlet to the engine's GVI request processor.
 */
class DorveFenGviRequestTest {

	@Test
	void getSchemasThenExecuteMdx() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final String user = DorveFenServerFixture.USER;
		final String password = DorveFenServerFixture.PASSWORD;

		final HttpResponse<String> schemas = fixture.gvi(user, password, "action", "getSchemas");
		assertEquals(200, schemas.statusCode());
		assertTrue(schemas.body().contains("\"" + DorveFenServerFixture.SCHEMA + "\""), schemas.body());
		assertFalse(schemas.body().contains("\"status\":\"error\""), schemas.body());

		final HttpResponse<String> mdx = fixture.gvi(user, password, "action", "executeMdx", "schema", DorveFenServerFixture.SCHEMA,
				"mdx", "SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].Members ON 1 FROM [Sales]");
		assertEquals(200, mdx.statusCode());
		assertFalse(mdx.body().contains("\"status\":\"error\""), mdx.body());
		assertTrue(mdx.body().contains("Europe") && mdx.body().contains("America"), mdx.body());
		assertTrue(mdx.body().contains("35") && mdx.body().contains("37"), mdx.body());
	}
}
