package rallemex.dorvefen.server;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import rallemex.dorvefen.server.authentication.DorveFenBasicAuthenticationServletFilter;
import rallemex.dorvefen.server.authentication.restapi.DorveFenRestApiXAuthorizationAuthenticationServletFilter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Basic authentication filter in front of the GVI servlet, on the users of an icc-users file;
 * then the REST API filter (X-AUTHORIZATION header) in its place.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenBasicAuthenticationTest {

	/**
	 * The good user gets 200. A wrong password, an unknown user and no credentials each get 401,
	 * and the wrong password's reply carries a Basic challenge.
	 */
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

	@Test
	void otherSchemeGetsTheChallenge() throws Exception {
		// A separate GVI server with only the Basic filter, stopped in finally so it does not
		// outlive the test.
		final Server gvi = DorveFenServerFixture.get().startGvi(new DorveFenBasicAuthenticationServletFilter());
		try {
			// A Bearer token is not Basic, so it is refused with the same Basic challenge.
			final HttpResponse<String> bearer = getSchemas(gvi, "Authorization", "Bearer abc.def");
			assertEquals(401, bearer.statusCode());
			assertTrue(bearer.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		} finally {
			gvi.stop();
		}
	}

	@Test
	void restApiSessionLetsTheNextRequestIn() throws Exception {
		// A server with the REST API filter in place of the Basic one.
		final Server gvi = DorveFenServerFixture.get().startGvi(new DorveFenRestApiXAuthorizationAuthenticationServletFilter());
		try {
			// The header value is the base64 of "user:password", built from ISO-8859-1 bytes.
			final String credentials = Base64.getEncoder().encodeToString((DorveFenServerFixture.USER + ":" + DorveFenServerFixture.PASSWORD).getBytes(StandardCharsets.ISO_8859_1));
			final HttpResponse<String> login = getSchemas(gvi, DorveFenRestApiXAuthorizationAuthenticationServletFilter.HEADER_AUTHORIZATION, credentials);
			assertEquals(200, login.statusCode());
			// orElseThrow fails the test if the login sets no session cookie. Only its name=value
			// part, cut at the first ';', is sent back.
			final String setCookie = login.headers().firstValue("Set-Cookie").orElseThrow();
			// the next request of the session: its cookie only
			assertEquals(200, getSchemas(gvi, "Cookie", setCookie.substring(0, setCookie.indexOf(';'))).statusCode());
			// "alice" alone: no colon once decoded
			assertEquals(401, getSchemas(gvi, DorveFenRestApiXAuthorizationAuthenticationServletFilter.HEADER_AUTHORIZATION, "YWxpY2U=").statusCode());
		} finally {
			gvi.stop();
		}
	}

	private static HttpResponse<String> getSchemas(Server gvi, String header, String value) throws Exception {
		// Every call sends the same X-DataSource-Auth and CSRF token headers; only the header
		// under test changes.
		final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + DorveFenServerFixture.port(gvi) + "/dorveFen/gvi?tqx=out:json&action=getSchemas"))
				.header("X-DataSource-Auth", "true").header("X-CSRF-TOKEN", DorveFenServerFixture.CSRF_TOKEN).header(header, value).GET().build();
		// A default HttpClient keeps no cookies, so the session cookie is sent only where the test
		// adds it.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
