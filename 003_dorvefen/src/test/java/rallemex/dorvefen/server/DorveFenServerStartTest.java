package rallemex.dorvefen.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.gwt.server.roles.OlapRoleDefinitionXmlBeanFileRepository;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenHeaderAuthenticationService;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start of the README (DorveFenServer, install layout, shipped dorveFen.xml) with no licence,
 * and the command line options that print and exit.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenServerStartTest {

	@Test
	void engineIsCreatedFromTheShippedConfiguration() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final DorveFenEngine engine = fixture.engine;
		// The fixture's engine is the server's static one, not a second engine.
		assertSame(engine, DorveFenServer.engine);
		assertEquals(fixture.configFile.getAbsoluteFile(), engine.getConfiguration().getXmlFile().getAbsoluteFile());
		assertEquals(new File(fixture.data, "cubes").getAbsoluteFile(), engine.getDirectories().getCubesDirectory__().getAbsoluteFile());
		assertNotNull(engine.getOlapEngineComponent());
		assertNotNull(engine.getGviRequestProcessor());
		assertNotNull(engine.getApplicationContext());
	}

	@Test
	void unlicensedStartServes404PageOnLoopback() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final HttpResponse<String> response = fixture.get("/no-such-page");
		// With no licence, any unknown page gets the server's 404 page, which names the unlicensed
		// version.
		assertEquals(404, response.statusCode());
		assertTrue(response.body().contains("unlicensed version"), response.body());
	}

	@Test
	void startSeedsRolesAndUsersFromTheInstall() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final File roles = new File(fixture.data, "roles");
		assertEquals(Files.readString(new File(fixture.install, "bin/dorveFenRoles.icc-roles").toPath()),
				Files.readString(new File(roles, "dorveFenRoles.icc-roles").toPath()));
		assertTrue(new File(fixture.data, "users/dorveFenUsers.icc-users").isFile());

		final OlapRoleDefinition administrator = new OlapRoleDefinitionXmlBeanFileRepository(roles).unmarshallExistingRoleDefinitions()
				.getRoleDefinitionByName(OlapPrincipal.ADMINISTRATOR_ROLE);
		assertNotNull(administrator);
		assertTrue(administrator.isFullControl());
	}

	@Test
	void consolePageHandsOutTheTokenOfTheUxApi() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		// The cookie manager keeps the console session, so the token read from the page is checked
		// against that same session.
		final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// the shipped configuration: Basic authentication, user and role from the headers
		final HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + fixture.port + "/dorveFen/console/"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:any".getBytes(StandardCharsets.ISO_8859_1)))
				.header(DorveFenHeaderAuthenticationService.HTTP_HEADER_USER, "admin")
				.header(DorveFenHeaderAuthenticationService.HTTP_HEADER_ROLE, OlapPrincipal.ADMINISTRATOR_ROLE).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		// The token is 36 hex digits and dashes, in UUID form.
		final Matcher token = Pattern.compile("<meta name=\"X-CSRF-TOKEN\" content=\"([0-9a-f-]{36})\">").matcher(page.body());
		assertTrue(token.find(), page.body());

		final String query = "http://127.0.0.1:" + fixture.port + "/dorveFen/ux-api/console/admin/LoadedSchemas";
		final String withToken = browser.send(HttpRequest.newBuilder(URI.create(query)).header("X-CSRF-TOKEN", token.group(1)).GET().build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(withToken.contains("\"missing\":true"), withToken);

		final String withoutToken = browser.send(HttpRequest.newBuilder(URI.create(query)).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
		// Same session without the header is refused, so the token and not the cookie lets the
		// request in.
		assertTrue(withoutToken.contains("CSRF error"), withoutToken);
	}

	@Test
	void helpAndPasswordOptionsPrintAndExit() throws Exception {
		// Each option runs in its own JVM because these options print and exit, which would end
		// the test JVM.
		final String[] help = run("-h");
		assertEquals("0", help[0]);
		assertTrue(help[1].contains("usage: dorveFen") && help[1].contains("password.builder"), help[1]);

		final String[] password = run("-p", "s3cret");
		assertEquals("0", password[0]);
		assertFalse(password[1].isBlank());
		// The printed value is an encoding of the password, not the password itself.
		assertNotEquals("s3cret", password[1].strip());

		final String[] builder = run("-pb", "s3cret");
		assertEquals("0", builder[0]);
		assertFalse(builder[1].isBlank());
		assertNotEquals("s3cret", builder[1].strip());
	}

	/**
	 * Exit code and standard output of DorveFenServer run in its own JVM.
	 */
	private static String[] run(String... args) throws Exception {
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", classPath(), DorveFenServer.class.getName()));
		command.addAll(List.of(args));
		// Standard error is discarded, so only standard output is returned and an unread stderr
		// pipe cannot block the child.
		final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Stdout is read to its end before waiting. On timeout the assertion fails before
		// exitValue, which would throw on a running process.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new String[]{String.valueOf(process.exitValue()), out};
	}

	/**
	 * The class path of this JVM, with the entries of a launcher's URL class loader (JUnit console).
	 */
	private static String classPath() {
		final StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
		// A launcher's URL class loader can hold entries missing from java.class.path. new
		// File(URI) takes only file: URLs.
		if (DorveFenServerStartTest.class.getClassLoader() instanceof URLClassLoader loader) {
			for (URL url : loader.getURLs()) {
				path.append(File.pathSeparator).append(new File(URI.create(url.toString())).getPath());
			}
		}
		return path.toString();
	}
}
