package rallemex.dorvefen.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenGviLogoutAuthenticationServletFilter;
import rallemex.dorvefen.server.authentication.DorveFenGviRequestAuthenticationServletFilter;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.ux.common.query.UxQueryTestSupport;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A GVI session (user and password given as request parameters, then its cookie) logged out by the
 * GVI logout filter, then one logged out by an administrator with the UX SessionLogout query: the
 * cookie of the session is refused afterwards.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenSessionLogoutTest {

	private final HttpClient client = HttpClient.newHttpClient();

	@Test
	void cookieRefusedAfterGviLogoutAndUxSessionLogout() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final Server gvi = fixture.startGvi(new DorveFenGviRequestAuthenticationServletFilter(), new DorveFenGviLogoutAuthenticationServletFilter());
		final OlapPrincipal adminUser = new OlapRegularPrincipal(null, "admin", OlapPrincipal.ADMINISTRATOR_ROLE, Locale.ENGLISH);
		final DorveFenServerSessionContext admin = DorveFenServerSessionContext.createSessionLess(fixture.engine.getApplicationContext(), adminUser, false);
		try {
			final int port = DorveFenServerFixture.port(gvi);

			final String first = login(port);
			assertLetIn(gvi(port, first, "action", "getSchemas"));
			gvi(port, first, "action", "logout");
			assertRefused(gvi(port, first, "action", "getSchemas"));

			final String second = login(port);
			assertLetIn(gvi(port, second, "action", "getSchemas"));
			// the administrator's list of sessions: the second session of alice, the first one is gone
			final JsonObject sessions = ux(admin, "/console/admin/Sessions");
			final String uuid = logoutUuid(sessions, DorveFenServerFixture.USER);
			assertNotNull(uuid, sessions.toString());
			ux(admin, "/console/admin/SessionLogout", "uuid", uuid);
			assertRefused(gvi(port, second, "action", "getSchemas"));
			assertNull(logoutUuid(ux(admin, "/console/admin/Sessions"), DorveFenServerFixture.USER));
		} finally {
			admin.onDestroyed();
			gvi.stop();
		}
	}

	private static JsonObject ux(DorveFenServerSessionContext session, String path, String... params) throws Exception {
		final UxQueryTestSupport.Call call = UxQueryTestSupport.parse(session, path, params);
		return call.json(call.executeBelowLicenceCheck());
	}

	/**
	 * The cookie of a session opened with alice's user and password.
	 */
	private String login(int port) throws Exception {
		final HttpResponse<String> response = gvi(port, null, "action", "getSchemas",
				"userName", DorveFenServerFixture.USER, "userPassword", DorveFenServerFixture.PASSWORD);
		assertLetIn(response);
		final String setCookie = response.headers().firstValue("Set-Cookie").orElseThrow();
		return setCookie.substring(0, setCookie.indexOf(';'));
	}

	private HttpResponse<String> gvi(int port, String cookie, String... params) throws Exception {
		final StringBuilder query = new StringBuilder("tqx=out:json");
		for (int i = 0; i < params.length; i += 2) {
			query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dorveFen/gvi?" + query))
				.header("X-DataSource-Auth", "true").header("X-CSRF-TOKEN", DorveFenServerFixture.CSRF_TOKEN).GET();
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void assertLetIn(HttpResponse<String> response) {
		assertTrue(response.body().contains("\"status\":\"ok\""), response.body());
		assertTrue(response.body().contains("{\"v\":\"" + DorveFenServerFixture.SCHEMA + "\"}"), response.body());
	}

	private static void assertRefused(HttpResponse<String> response) {
		assertFalse(response.body().contains("{\"v\":\"" + DorveFenServerFixture.SCHEMA + "\"}"), response.body());
		assertTrue(response.body().contains("NOT_AUTH"), response.body());
	}

	/**
	 * The session id in the logout action of the user's row of the Sessions table, null without
	 * such a row.
	 */
	private static String logoutUuid(JsonObject sessions, String user) {
		for (JsonElement row : sessions.getAsJsonObject("payload").getAsJsonObject("table").getAsJsonArray("rows")) {
			final JsonObject cell = row.getAsJsonObject().getAsJsonArray("cells").get(0).getAsJsonObject();
			if (user.equals(cell.get("text").getAsString())) {
				final String url = cell.getAsJsonObject("action").getAsJsonObject("url").get("url").getAsString();
				return url.substring(url.indexOf("uuid=") + "uuid=".length());
			}
		}
		return null;
	}
}
