package rallemex.dorvefen.ux.common.query;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import rallemex.common.security.CdPasswordHash;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.authentication.definition.OlapUserDefinitions;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationService;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The users pages of the admin on the users-file authentication service, configured as the server
 * configures it, and the schema browser of the MDX console, on the CSV "Sales" engine below the
 * licence check.
 */
class UxUsersAndSchemaBrowserTest {

	/**
	 * Shared by both nested classes and set once for the whole test class, so every test runs
	 * against the same application context.
	 */
	static UxQueryTestSupport ux;

	@BeforeAll
	static void setup() throws Exception {
		ux = UxQueryTestSupport.get();
	}

	/**
	 * Fails with the whole reply as the message when the status is not "ok", so a failed call
	 * shows the server's answer.
	 */
	static JsonObject payload(JsonObject reply) {
		assertEquals("ok", reply.get("status").getAsString(), reply::toString);
		return reply.getAsJsonObject("payload");
	}

	/**
	 * nameValues are name/value pairs. The call runs below the licence check, so no licence is
	 * needed.
	 */
	static JsonObject run(String path, String... nameValues) throws Exception {
		final UxQueryTestSupport.Call call = ux.parse(path, nameValues);
		return payload(call.json(call.executeBelowLicenceCheck()));
	}

	@Nested
	class Users {
		File usersFile;
		IOlapAuthenticationService previous;

		/**
		 * A users file (version 2, hashed passwords) of admin, alice (locale en) and bob read by the
		 * users-file authentication service, set up as the server sets up the service of its
		 * configuration.
		 */
		@BeforeEach
		void usersFileService() throws Exception {
			// Written before the service is configured, so configure reads exactly these three
			// users. It is rewritten before each test, so every test starts from the same file.
			usersFile = new File(ux.applicationContext.getDirectories__().getUsersDirectory__(), "dorveFenUsers.icc-users");
			Files.writeString(usersFile.toPath(), "<users version='2'>"
					+ user("admin", null, "admin-pw") + user("alice", "en", "alice-pw") + user("bob", null, "bob-pw")
					+ "</users>", StandardCharsets.UTF_8);
			// Kept so the context gets its original service back after each test.
			previous = ux.applicationContext.getAuthenticationService();
			final DorveFenAuthenticationService service = new DorveFenAuthenticationService();
			// login() asks the context for its service, so this service must be the one installed
			// there.
			ux.applicationContext.setAuthenticationService(service);
			service.configure(new DorveFenAuthenticationServiceConfiguration().createServiceConfiguration(ux.applicationContext));
		}

		@AfterEach
		void restoreService() {
			ux.applicationContext.setAuthenticationService(previous);
			// Removes the file written here and changed by the saves of the test.
			usersFile.delete();
		}

		/**
		 * Every user gets the administrator role and a hashed password. The locale attribute is
		 * written only when the locale is non-null.
		 */
		static String user(String name, String locale, String password) {
			return "<user uuid='u-" + name + "' name='" + name + "'" + (locale != null ? " locale='" + locale + "'" : "") + ">"
					+ "<password>" + CdPasswordHash.encode(password) + "</password><role>administrator</role></user>";
		}

		OlapPrincipal login(String name, String password) throws Exception {
			// A failed login yields null, which the tests assert on.
			return ux.applicationContext.getAuthenticationService().authenticate(IOlapProtocol.NA, null, false, name, password, null);
		}

		/**
		 * The model as the client sends it back: type, revision and the edited values.
		 */
		String edited(JsonObject model, Map<String, Object> values) {
			// A LinkedHashMap keeps the JSON keys in the order type, revNumber, values.
			final Map<String, Object> edited = new LinkedHashMap<>();
			edited.put("type", model.get("type").getAsString());
			edited.put("revNumber", model.get("revNumber").getAsInt());
			edited.put("values", values);
			return new Gson().toJson(edited);
		}

		@Test
		void saveUserChangesTheLocaleAndKeepsThePassword() throws Exception {
			final JsonObject model = run("/console/admin/User", "uuid", "u-alice").getAsJsonObject("model");
			@SuppressWarnings("unchecked")
			final Map<String, Object> values = new Gson().fromJson(model.getAsJsonObject("values"), Map.class);
			assertEquals("en", values.get("locale"));
			// Only the locale changes and no new password is sent, so the stored hash must be
			// kept.
			values.put("locale", "fr");
			run("/console/admin/SaveUser", "uuid", "u-alice", "model", edited(model, values));

			final OlapPrincipal alice = login("alice", "alice-pw");
			assertNotNull(alice);
			assertEquals(Locale.FRENCH, alice.getLocale());
			// Alice's own password still works and another user's does not. Bob is left untouched.
			assertNull(login("alice", "bob-pw"));
			assertNotNull(login("bob", "bob-pw"));
		}

		@Test
		void createUserWithAPasswordStoresItsHash() throws Exception {
			final JsonObject model = run("/console/admin/CreateUser").getAsJsonObject("model");
			// The creation form must offer a password, or the plain password below would be
			// ignored.
			assertTrue(model.getAsJsonObject("properties").has("password"), model::toString);
			final Map<String, Object> values = new LinkedHashMap<>();
			values.put("name", "dave");
			values.put("password", "dave-pw");
			values.put("roles", List.of("administrator"));
			// No uuid is sent, so a new user is stored and given a generated UUID, checked below.
			run("/console/admin/SaveUser", "model", edited(model, values));

			assertEquals("dave", login("dave", "dave-pw").getName());
			assertNull(login("dave", "alice-pw"));
			assertNotNull(login("alice", "alice-pw"));

			// The file is read back to check what was actually stored, not only what login
			// accepts.
			final OlapUserDefinitions stored = (OlapUserDefinitions) CdXmlUtils.unmarshall("UTF-8", usersFile, OlapUserDefinitions.class);
			final OlapUserDefinition dave = stored.getDefinitions().stream().filter(user -> "dave".equals(user.getName())).findFirst().orElseThrow();
			assertTrue(dave.validatePassword("dave-pw"));
			// Only the hash reaches the file, never the plain password.
			assertFalse(Files.readString(usersFile.toPath()).contains("dave-pw"));
			assertNotNull(dave.getUUID());
		}

		@Test
		void deleteUserRemovesIt() throws Exception {
			run("/console/admin/DeleteUser", "uuid", "u-bob");

			assertNull(login("bob", "bob-pw"));
			assertNotNull(login("alice", "alice-pw"));
			final List<String> names = new ArrayList<>();
			// The text of the first cell of each row is the user name. The expected order is
			// admin, then alice.
			for (JsonElement row : run("/console/admin/Users").getAsJsonObject("table").getAsJsonArray("rows")) {
				names.add(row.getAsJsonObject().getAsJsonArray("cells").get(0).getAsJsonObject().get("text").getAsString());
			}
			assertEquals(List.of("admin", "alice"), names);
		}
	}

	@Nested
	class Browser {
		@Test
		void browseSchemaListsTheDimensionsOfTheCube() throws Exception {
			// The fixture schema holds a single cube whose dimensions are Measures and Geo, in
			// that order.
			final JsonArray nodes = run("/console/mdx/BrowseSchema", "schemaName", OlapCsvSalesFixture.SCHEMA).getAsJsonObject("result").getAsJsonArray("nodes");
			assertEquals(1, nodes.size(), nodes::toString);
			final JsonObject cube = nodes.get(0).getAsJsonObject();
			assertEquals("CUBE", cube.get("type").getAsString());
			assertEquals("[" + OlapCsvSalesFixture.CUBE + "]", cube.get("mdxUniqueName").getAsString());
			final List<String> dimensions = new ArrayList<>();
			for (JsonElement dimension : cube.getAsJsonArray("children")) {
				assertEquals("DIMENSION", dimension.getAsJsonObject().get("type").getAsString());
				dimensions.add(dimension.getAsJsonObject().get("mdxUniqueName").getAsString());
			}
			assertEquals(List.of("[Measures]", "[Geo]"), dimensions);
		}
	}
}
