package rallemex.dorvefen.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Basic authentication filter in front of the GVI servlet, on the users of an icc-users file.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenBasicAuthenticationTest {

	@Test
	void acceptsGoodUserRejectsWrongPassword() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();

		final HttpResponse<String> good = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD, "action", "getSchemas");
		assertEquals(200, good.statusCode());

		final HttpResponse<String> wrong = fixture.gvi(DorveFenServerFixture.USER, "wrong-password", "action", "getSchemas");
		assertEquals(401, wrong.statusCode());
		assertTrue(wrong.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));

		assertEquals(401, fixture.gvi("nobody", DorveFenServerFixture.PASSWORD, "action", "getSchemas").statusCode());
		assertEquals(401, fixture.gvi(null, null, "action", "getSchemas").statusCode());
	}
}
