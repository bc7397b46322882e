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
}
