package rallemex.dorvefen.ux.common.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import jakarta.xml.bind.JAXBContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.principal.OlapOnTheFlyPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.pub.role.OlapSimpleOnTheFlyRoleDescription;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationService;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;
import rallemex.dorvefen.server.version.DorveFenServerVersion;
import rallemex.dorvefen.tenants.OlapTenantDefinitions;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pages of the admin application on the CSV "Sales" engine, run below the licence check.
 */
class UxAdminPagesTest {

	static UxQueryTestSupport ux;

	@BeforeAll
	static void setup() throws Exception {
		ux = UxQueryTestSupport.get();
	}

	/**
	 * Any status but ok fails with the whole reply as the message.
	 */
	static JsonObject payload(JsonObject reply) {
		assertEquals("ok", reply.get("status").getAsString(), reply::toString);
		return reply.getAsJsonObject("payload");
	}

	static JsonObject run(String pathInfo, String... nameValues) throws Exception {
		final UxQueryTestSupport.Call call = ux.parse(pathInfo, nameValues);
		return call.json(call.executeBelowLicenceCheck());
	}

	/**
	 * The property/value rows of a property table page.
	 */
	static Map<String, String> properties(JsonObject reply) {
		final Map<String, String> properties = new LinkedHashMap<>();
		for (JsonElement row : payload(reply).getAsJsonObject("table").getAsJsonArray("rows")) {
			final JsonArray cells = row.getAsJsonObject().getAsJsonArray("cells");
			// The first cell is the property and the second its value; a property given twice
			// keeps its last value.
			properties.put(text(cells.get(0)), text(cells.get(1)));
		}
		return properties;
	}

	static String text(JsonElement cell) {
		final JsonElement value = cell.getAsJsonObject().get("text");
		// A cell without text, or with a JSON null text, gives null.
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	@Test
	void serverConfPages() throws Exception {
		// the engine properties of the fixture
		final Map<String, String> olap = properties(run("/console/admin/ServerConf", "type", "OlapProperties"));
		// Values come from the engine properties of the fixture.
		assertEquals("4", olap.get("olapEngineSimultaneousRequestCount"), olap::toString);
		assertEquals("10000", olap.get("toStrMaxSize"));
		assertEquals("NON_VISUAL_TOTAL", olap.get("visualMode"));

		// the server properties of the shipped configuration
		final Map<String, String> server = properties(run("/console/admin/ServerConf", "type", "ServerProperties"));
		assertEquals("false", server.get("systemTrayIcon"), server::toString);
		assertEquals("1000", server.get("maxRowCountForBrowseDataTable"));

		final Map<String, String> user = properties(run("/console/admin/ServerConf", "type", "UserDefinedProperties"));
		// The single user-defined property set up by the support.
		assertEquals(Map.of(UxQueryTestSupport.USER_PROPERTY, "on"), user);

		final Map<String, String> version = properties(run("/console/admin/ServerConf", "type", "Version"));
		assertEquals(Map.of("version", DorveFenServerVersion.get().asString()), version);

		// no licence: the missing content, as the server logs it at start-up
		final Map<String, String> license = properties(run("/console/admin/ServerConf", "type", "License"));
		// Without a licence the page still lists what is missing, so it is never empty.
		assertFalse(license.isEmpty());

		final JsonObject unknown = run("/console/admin/ServerConf", "type", "Unknown");
		// An unknown type answers an error code and not an empty page.
		assertEquals("UX_REQUEST_UNKNOWN", unknown.getAsJsonObject("payload").get("code").getAsString(), unknown::toString);
	}

	@Test
	void rolesPermissions() throws Exception {
		final UxQueryTestSupport roles = UxQueryTestSupport.withAccessRights();
		final String xml = "<roles version='1'>" +
				"<role name='Europe'><description>Europe only</description><flatSchemas>schema Sales\n-members [Geo].[Geo].[America]</flatSchemas></role>" +
				"<role name='Boss' fullControl='true'/>" +
				"</roles>";
		// the roles file of the shared fixture, restored at the end
		final Path rolesFile = roles.fixture.root.toPath().resolve("data/roles/dorveFenRoles.icc-roles");
		// The content before the test, or null when there was no file. The finally block writes it
		// back or deletes the file, so the shared fixture keeps its roles even when an assertion
		// fails.
		final String previous = Files.isRegularFile(rolesFile) ? Files.readString(rolesFile, StandardCharsets.UTF_8) : null;
		try {
			// the roles file saved and applied from the admin
			final UxQueryTestSupport.Call save = roles.parse("/console/admin/SaveRolesFile", "content", xml);
			assertEquals("ok", save.json(save.executeBelowLicenceCheck()).get("status").getAsString());

			// the role editing model: name, description and full control of the roles file
			final UxQueryTestSupport.Call role = roles.parse("/console/admin/Role", "name", "Europe");
			final JsonObject values = payload(role.json(role.executeBelowLicenceCheck())).getAsJsonObject("model").getAsJsonObject("values");
			assertEquals("Europe", values.get("name").getAsString(), values::toString);
			assertEquals("Europe only", values.get("description").getAsString());
			// fullControl is false when the role does not set it.
			assertFalse(values.get("fullControl").getAsBoolean());

			// the roles in use: the administrator and the two roles of the file
			final UxQueryTestSupport.Call all = roles.parse("/console/admin/AllPerms");
			final Map<String, String> onTheFly = new LinkedHashMap<>();
			for (JsonElement row : payload(all.json(all.executeBelowLicenceCheck())).getAsJsonObject("table").getAsJsonArray("rows")) {
				final JsonArray cells = row.getAsJsonObject().getAsJsonArray("cells");
				onTheFly.put(text(cells.get(0)), text(cells.get(1)));
			}
			// 3 = the administrator plus Europe and Boss of the file.
			assertEquals(3, onTheFly.size(), onTheFly::toString);
			assertTrue(onTheFly.keySet().containsAll(List.of("administrator", "Europe", "Boss")), onTheFly::toString);

			final UxQueryTestSupport.Call europe = roles.parse("/console/admin/Perms", "roleName", "Europe");
			final Map<String, String> perms = properties(europe.json(europe.executeBelowLicenceCheck()));
			assertEquals("Europe", perms.get("roleName"));
			// The flat schema text comes back as written in the file, newline included.
			assertEquals("schema Sales\n-members [Geo].[Geo].[America]", perms.get("schemas"));
			final UxQueryTestSupport.Call boss = roles.parse("/console/admin/Perms", "roleName", "Boss");
			assertEquals("full-control", properties(boss.json(boss.executeBelowLicenceCheck())).get("schemas"));

			final UxQueryTestSupport.Call unknown = roles.parse("/console/admin/Perms", "roleName", "Nobody");
			final JsonObject error = unknown.json(unknown.executeBelowLicenceCheck());
			// An unknown role name is an unexpected parameter value and not an empty page.
			assertEquals("UX_PARAM_UNEXPECTED_VALUE", error.getAsJsonObject("payload").get("code").getAsString(), error::toString);

			// a role created on the fly at a login is listed until dropped
			final IOlapPermissionsService service = roles.applicationContext.getRolePermissionsService();
			// Checking the role of an on-the-fly principal creates an on-the-fly role for it.
			service.checkUserRole(new OlapOnTheFlyPrincipal(null, "ann", null, OlapSimpleOnTheFlyRoleDescription.createForSchema(null, "ann", "Europe",
					"Europe", "Europe", new String[]{OlapCsvSalesFixture.SCHEMA}, null, null)));
			// The role of ann is found as the first on-the-fly role, so the test expects it to be
			// the only one.
			final String annRole = service.getAllRolePermissions().stream().filter(OlapRolePermissions::isOnTheFly).findFirst().orElseThrow().getRoleName();
			final UxQueryTestSupport.Call ann = roles.parse("/console/admin/Perms", "roleName", annRole);
			// Compared with the translated "yesL" text, so the test does not depend on the
			// language of the service.
			assertEquals(ann.requestContext.getUxBabylonService().translate("yesL"), properties(ann.json(ann.executeBelowLicenceCheck())).get("onTheFly"));
			final UxQueryTestSupport.Call delete = roles.parse("/console/admin/DeletePerms", "roleName", annRole);
			assertEquals("ok", delete.json(delete.executeBelowLicenceCheck()).get("status").getAsString());
			// Back to the 3 roles once the on-the-fly role is dropped.
			assertEquals(3, service.getAllRolePermissions().size());
			assertNull(service.getRolePermissions(annRole));
		} finally {
			if (previous == null) {
				Files.deleteIfExists(rolesFile);
			} else {
				Files.writeString(rolesFile, previous, StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	void roleSavedBeforeAnyModelWasSent() throws Exception {
		// a server just started: no model sent since (a role form left open across the restart)
		final UxQueryTestSupport started = new UxQueryTestSupport(OlapCsvSalesFixture.get(), true);
		final Path rolesFile = started.fixture.root.toPath().resolve("data/roles/dorveFenRoles.icc-roles");
		final String previous = Files.isRegularFile(rolesFile) ? Files.readString(rolesFile, StandardCharsets.UTF_8) : null;
		try {
			// An empty roles file, so that Reader can only come from the save below.
			Files.writeString(rolesFile, "<roles version='1'/>", StandardCharsets.UTF_8);
			final UxQueryTestSupport.Call save = started.parse("/console/admin/SaveRole", "model", "{\"type\":\"OlapRoleDefinition\",\"values\":{\"name\":\"Reader\",\"fullControl\":true}}");
			// the role reaches the roles service, which applies it
			ok(save.json(save.executeBelowLicenceCheck()));
			assertNotNull(started.applicationContext.getRolePermissionsService().getRolePermissions("Reader"));
		} finally {
			if (previous == null) {
				Files.deleteIfExists(rolesFile);
			} else {
				Files.writeString(rolesFile, previous, StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	void newRoleOfANameInUseKeepsTheOtherRole() throws Exception {
		final UxQueryTestSupport roles = UxQueryTestSupport.withAccessRights();
		final Path rolesFile = roles.fixture.root.toPath().resolve("data/roles/dorveFenRoles.icc-roles");
		final String previous = Files.isRegularFile(rolesFile) ? Files.readString(rolesFile, StandardCharsets.UTF_8) : null;
		try {
			final String xml = "<roles version='1'><role name='Boss' fullControl='true'/></roles>";
			final UxQueryTestSupport.Call file = roles.parse("/console/admin/SaveRolesFile", "content", xml);
			ok(file.json(file.executeBelowLicenceCheck()));
			// a new role (no previous name) named as the existing one
			final UxQueryTestSupport.Call save = roles.parse("/console/admin/SaveRole", "model", "{\"type\":\"OlapRoleDefinition\",\"values\":{\"name\":\"Boss\",\"description\":\"new\",\"fullControl\":true}}");
			// The save is refused and the roles file is left byte for byte as written.
			assertEquals("error", save.json(save.executeBelowLicenceCheck()).get("status").getAsString());
			assertEquals(xml, Files.readString(rolesFile, StandardCharsets.UTF_8));
		} finally {
			if (previous == null) {
				Files.deleteIfExists(rolesFile);
			} else {
				Files.writeString(rolesFile, previous, StandardCharsets.UTF_8);
			}
		}
	}

	static JsonObject ok(JsonObject reply) {
		assertEquals("ok", reply.get("status").getAsString(), reply::toString);
		return reply;
	}

	static String errorCode(JsonObject reply) {
		assertEquals("error", reply.get("status").getAsString(), reply::toString);
		return reply.getAsJsonObject("payload").get("code").getAsString();
	}

	/**
	 * The names (first cell) of the rows of a table page.
	 */
	static List<String> names(JsonObject reply) {
		final List<String> names = new ArrayList<>();
		for (JsonElement row : payload(reply).getAsJsonObject("table").getAsJsonArray("rows")) {
			names.add(text(row.getAsJsonObject().getAsJsonArray("cells").get(0)));
		}
		return names;
	}

	@Test
	void docs() throws Exception {
		// The empty path is the root folder.
		ok(run("/console/admin/DocsAdd", "path", "", "name", "Team"));
		ok(run("/console/admin/DocsAdd", "path", "/Team", "name", "Q1"));
		// a document, as the reporting uploads it
		final UxQueryContext context = new UxQueryContext(ux.parse("/console/admin/Docs").requestContext);
		context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS).upload(context.createDocsRequestContext(), context.getResolvedDirectories().getTmpDirectory(),
				OlapPath.createFromSimplePath("/Team"), new ByteArrayInputStream("v1".getBytes(StandardCharsets.UTF_8)), "notes.txt", false, false);

		// The folder and the uploaded document, in the order of the reply.
		assertEquals(List.of("Q1", "notes.txt"), names(run("/console/admin/Docs", "path", "/Team")));
		final JsonObject details = payload(run("/console/admin/DocsDetails", "path", "/Team/notes.txt")).getAsJsonObject("model").getAsJsonObject("values");
		assertEquals("text/plain", details.get("docMimeType").getAsString(), details::toString);

		// the content edited and saved
		assertEquals("v1", payload(run("/console/admin/DocsFileContent", "path", "/Team/notes.txt")).get("content").getAsString());
		ok(run("/console/admin/DocsSaveFileContent", "path", "/Team/notes.txt", "content", "v2"));
		assertEquals("v2", payload(run("/console/admin/DocsFileContent", "path", "/Team/notes.txt")).get("content").getAsString());
		final UxQueryTestSupport.Call download = ux.parse("/console/admin/DocsDownload", "path", "/Team", "names", "notes.txt");
		assertEquals("v2", download.write(download.executeBelowLicenceCheck()).body());
		// The open URL is the document path under /dorveFen/doc.
		assertEquals("/dorveFen/doc/Team/notes.txt", payload(run("/console/admin/DocsOpenUrl", "path", "/Team/notes.txt"))
				.getAsJsonObject("continuation").getAsJsonObject("url").get("url").getAsString());

		ok(run("/console/admin/DocsSaveSharings", "path", "/Team", "sharings", "[{roleName:'Europe',permissions:'READ'}]"));
		final JsonArray sharing = payload(run("/console/admin/DocsSharings", "path", "/Team")).getAsJsonObject("table").getAsJsonArray("rows")
				.get(0).getAsJsonObject().getAsJsonArray("cells");
		// The folder, the role and the permission of the single sharing.
		assertEquals(List.of("Team", "Europe", "READ"), List.of(text(sharing.get(0)), text(sharing.get(1)), text(sharing.get(2))));
		ok(run("/console/admin/DocsAllSharings"));

		// Q1 is renamed Q2 inside /Team, then moved to the root folder.
		ok(run("/console/admin/DocsRename", "path", "/Team", "name", "Q1", "nameTo", "Q2"));
		ok(run("/console/admin/DocsMove", "path", "/Team", "names", "Q2", "pathTo", ""));
		assertEquals(List.of("notes.txt"), names(run("/console/admin/Docs", "path", "/Team")));
		assertTrue(names(run("/console/admin/Docs", "path", "")).contains("Q2"));
		// Several names are given as a JSON array; deleting Team also takes notes.txt with it.
		ok(run("/console/admin/DocsDelete", "path", "", "names", "[\"Q2\",\"Team\"]"));
		assertFalse(names(run("/console/admin/Docs", "path", "")).contains("Team"));

		// the dashboards of the reporting documents (their folders made here when the set-up of the
		// repository did not make them)
		String parent = "";
		// Each folder is added only when missing, so the test runs whether or not the set-up of
		// the repository made it.
		for (String name : List.of("ic3-report", "data", "gizmos", "dashboards")) {
			if (!names(run("/console/admin/Docs", "path", parent)).contains(name)) {
				ok(run("/console/admin/DocsAdd", "path", parent, "name", name));
			}
			// parent grows to "/ic3-report/data/gizmos/dashboards".
			parent += "/" + name;
		}
		context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS).upload(context.createDocsRequestContext(), context.getResolvedDirectories().getTmpDirectory(),
				OlapPath.createFromSimplePath("/ic3-report/data/gizmos/dashboards"), new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)),
				"Sales.icc-report", false, false);
		final JsonObject gizmos = payload(run("/console/admin/DocsListGizmos", "gizmoType", "DASHBOARD", "all", "true")).getAsJsonObject("result")
				.getAsJsonObject("gizmos");
		// The path of a gizmo is relative to the dashboards folder.
		assertEquals("/Sales.icc-report", gizmos.getAsJsonArray("children").get(0).getAsJsonObject().get("path").getAsString(), gizmos::toString);

		// A missing folder answers an error from the docs labels and not an empty list.
		assertEquals("DOCS_LABEL_NOT_FOUND", errorCode(run("/console/admin/Docs", "path", "/NoSuchFolder")));
		assertEquals("UX_FILE_NOT_FOUND", errorCode(run("/console/admin/DocsDetails", "path", "/NoSuchFolder")));
	}

	@Test
	void usersPhotosAndTenant() throws Exception {
		// the users file of the server (users named by a header: no password), ann with a photo
		final String annPhoto = Base64.getEncoder().encodeToString("ann-photo".getBytes(StandardCharsets.UTF_8));
		// The users file is written in the users folder of the server and deleted in the finally
		// block.
		final Path usersFile = ux.applicationContext.getDirectories__().getUsersDirectory__().toPath().resolve("dorveFenUsers.icc-users");
		Files.writeString(usersFile, "<users version='2'>" +
				"<user uuid='u1' name='admin'><role>administrator</role></user>" +
				"<user uuid='u2' name='ann'><role>administrator</role><photoContentType>image/png</photoContentType><photo>" + annPhoto + "</photo></user>" +
				"</users>");
		// A service of its own reads that folder and takes the user name from the X-User header.
		final DorveFenAuthenticationService service = new DorveFenAuthenticationService();
		service.configure(new DorveFenAuthenticationServiceConfiguration.ServiceConfiguration(List.of(
				new DorveFenAuthenticationServiceConfiguration.Param("ic3usersDirectory", usersFile.getParent().toString()),
				new DorveFenAuthenticationServiceConfiguration.Param(DorveFenAuthenticationService.USERNAME_FROM_HEADER, "X-User"))));
		final IOlapAuthenticationService previous = ux.applicationContext.getAuthenticationService();
		// The service of the context is swapped for the duration of the block and put back in the
		// finally block.
		ux.applicationContext.setAuthenticationService(service);
		try {
			assertEquals("ann-photo", photo("ann"));
			ok(run("/console/admin/DeleteUserPhoto", "name", "ann"));
			// Once the photo is deleted, the user gets the content type of the blank photo.
			assertEquals(OlapPrincipalPhoto.BLANK.getContentType(), photoType("ann"));
			assertEquals("UX_USER_UNKNOWN", errorCode(run("/console/admin/DeleteUserPhoto", "name", "nobody")));

			// the photo of the profile uploaded, then dropped
			final UxQueryTestSupport.Call upload = ux.parse("/console/UploadFile", "me-photo".getBytes(StandardCharsets.UTF_8),
					"type", "USER_PROFILE_PHOTO", "filename", "me.png");
			// The upload answers exactly this JSON.
			assertEquals("{\"success\":true}", upload.write(upload.executeBelowLicenceCheck()).body());
			assertEquals("me-photo", photo(UxQueryTestSupport.USER));
			assertEquals("image/png", photoType(UxQueryTestSupport.USER));
			ok(run("/console/DeleteUserProfilePhoto"));
			assertEquals(OlapPrincipalPhoto.BLANK.getContentType(), photoType(UxQueryTestSupport.USER));
		} finally {
			ux.applicationContext.setAuthenticationService(previous);
			Files.delete(usersFile);
		}

		// the tenant an administrator of no tenant works for
		final UxQueryContext context = new UxQueryContext(ux.parse("/console/ConsoleUserInfo").requestContext);
		// The tenant definitions are replaced; the finally block sets an empty list again and
		// removes the tenant from the session.
		context.getTenantManager().setTenantDefinitions((OlapTenantDefinitions) JAXBContext.newInstance(OlapTenantDefinitions.class).createUnmarshaller()
				.unmarshal(new StringReader("<tenants><tenant uuid='t1' name='acme' directory='acme'/></tenants>")));
		try {
			ok(run("/console/SetTenant", "tenant", "acme"));
			final JsonObject info = payload(run("/console/ConsoleUserInfo")).getAsJsonObject("result");
			assertEquals("acme", info.get("tenantName").getAsString(), info::toString);
			assertEquals("UX_TENANT_UNKNOWN", errorCode(run("/console/SetTenant", "tenant", "nope")));
		} finally {
			// The calls of the support share the HTTP session, so the tenant set by SetTenant is
			// removed through a new call.
			ux.parse("/console/ConsoleUserInfo").httpRequest.getSession().removeAttribute(UxServerRequestContext.SESSION_TENANT);
			context.getTenantManager().setTenantDefinitions((OlapTenantDefinitions) JAXBContext.newInstance(OlapTenantDefinitions.class).createUnmarshaller()
					.unmarshal(new StringReader("<tenants/>")));
		}
	}

	@Test
	void builderOfTheChosenTenant() throws Exception {
		// a multi-tenant engine whose tenants file lists acme; its administrator is of no tenant
		final OlapCsvSalesFixture fixture = OlapCsvSalesFixture.createBehindMultiTenantLicenceCheck();
		final UxQueryTestSupport tenants = UxQueryTestSupport.create(fixture);
		final File acmeCubes = new File(fixture.root, "data/tenantsData/acme/cubes");
		final UxQueryTestSupport.Call setTenant = tenants.parse("/console/SetTenant", "tenant", "acme");
		ok(setTenant.json(setTenant.executeBelowLicenceCheck()));
		// after SetTenant acme, the builder writes and lists the schemas of acme's cubes folder
		final UxQueryTestSupport.Call create = tenants.parse("/console/builder/CreateSchemaDef", "schemaName", "TShop");
		ok(create.json(create.executeBelowLicenceCheck()));
		assertTrue(new File(acmeCubes, "TShop.icc-schema").isFile());
		// The schema does not go to the schema folder of the fixture.
		assertFalse(new File(fixture.schemaFile.getParentFile(), "TShop.icc-schema").exists());
		final UxQueryTestSupport.Call defs = tenants.parse("/console/builder/SchemaDefsCache");
		// Only TShop: acme's folder holds no other schema yet.
		assertEquals("[\"TShop\"]", payload(defs.json(defs.executeBelowLicenceCheck())).getAsJsonObject("result").get("names").toString());
		// a schema of acme's cubes folder loads among acme's schemas
		Files.copy(fixture.schemaFile.toPath(), new File(acmeCubes, fixture.schemaFile.getName()).toPath());
		final UxQueryTestSupport.Call load = tenants.parse("/console/admin/LoadSchema", "schemaName", OlapCsvSalesFixture.SCHEMA);
		ok(load.json(load.executeBelowLicenceCheck()));
		final OlapTenant acme = new OlapTenant("acme", "acme");
		assertTrue(fixture.engine.isSchemaLoaded(OlapRuntimeContext.create(fixture.applicationContext, acme), OlapCsvSalesFixture.SCHEMA));
		// a REST request of no session tenant given iTenant=acme (UxRequestProcessor resets its tenant)
		setTenant.httpRequest.getSession().removeAttribute(UxServerRequestContext.SESSION_TENANT);
		final UxQueryTestSupport.Call rest = tenants.parse(UxApi.REST, "/console/builder/SchemaDefsCache");
		rest.requestContext.resetUserTenant(acme);
		// Sales, copied in above, and TShop, both of acme's folder.
		assertEquals("[\"Sales\",\"TShop\"]", payload(rest.json(rest.executeBelowLicenceCheck())).getAsJsonObject("result").get("names").toString());
	}

	static String photo(String userName) throws Exception {
		final UxQueryTestSupport.Call call = ux.parse("/console/admin/UserPhoto", "name", userName);
		return call.write(call.executeBelowLicenceCheck()).body();
	}

	static String photoType(String userName) throws Exception {
		// A null photo gives the content type of the blank photo.
		return ux.applicationContext.getAuthenticationService().getUserPhoto(userName) != null
				? ux.applicationContext.getAuthenticationService().getUserPhoto(userName).getContentType() : OlapPrincipalPhoto.BLANK.getContentType();
	}

	@Test
	void reporting() throws Exception {
		final JsonObject jdbc = payload(run("/console/ReportingJdbcDataSourceNames", "schemaName", OlapCsvSalesFixture.SCHEMA)).getAsJsonObject("result");
		// the Sales schema reads a CSV file: no JDBC data source
		assertEquals(0, jdbc.getAsJsonArray("names").size(), jdbc::toString);

		// no dashboards application installed
		assertEquals(List.of(), names(run("/console/admin/DashboardsTable")));

		// no print server in this build
		assertEquals("GVI_PRINT_NOT_ENABLED", errorCode(run("/console/admin/ReportingPrintReport", "reportName", "Sales", "reportJson", "{}",
				"reportSnapshotJson", "{}")));
	}

	@Test
	void misc() throws Exception {
		// the licence sent is handed to the verifier, which refuses it (it runs without licence)
		final UxQueryTestSupport.Call register = ux.parse("/console/RegisterLix", "lix", "not a licence");
		// execute() and not executeBelowLicenceCheck(), so the licence verifier runs.
		final JsonObject refused = register.json(register.execute());
		assertEquals("error", refused.get("status").getAsString(), refused::toString);
		assertTrue(refused.getAsJsonObject("payload").get("message").getAsString().contains("cannot be verified"), refused::toString);

		final JsonObject console = payload(run("/console/admin/RestApiConsole"));
		assertEquals("console/admin/RestApiConsoleExecute", console.getAsJsonObject("execute").getAsJsonObject("url").get("url").getAsString());

		final Map<String, String> schema = properties(run("/console/admin/AISchemaInfo", "schemaName", OlapCsvSalesFixture.SCHEMA));
		assertEquals("measure", schema.get("[Measures].[Amount]"), schema::toString);
		assertEquals("hierarchy", schema.get("[Geo].[Region]"));
		assertEquals("level", schema.get("[Geo].[Geo].[City]"));
		assertEquals("UX_FILE_NOT_FOUND", errorCode(run("/console/admin/AISchemaInfo", "schemaName", "NoSuchSchema")));

		// a running request of the session with an MDX statement (as the reporting records it)
		final UxQueryTestSupport.Call request = ux.parse("/console/ConsoleUserInfo");
		final String uuid = request.request.getClientUUID();
		final DorveFenRequestStatusManager requests = request.requestContext.getRequestStatusManager();
		// The request is recorded as received, then given an MDX detail; it stays active until its
		// processing is completed.
		requests.onRequestReceived(request.requestContext.getSessionContext().getSessionId(), UxQueryTestSupport.USER, null, request.request, null);
		request.requestContext.getOlapEngineRequestContext().onMdxDetailAdded("MDX", OlapCsvSalesFixture.SCHEMA, "SELECT FROM [Sales]");
		final JsonObject edit = payload(run("/console/admin/EditRequestMdx", "uuid", uuid));
		assertEquals("SELECT FROM [Sales]", edit.getAsJsonObject("result").get("mdx").getAsString(), edit::toString);
		assertEquals("Sales", edit.getAsJsonObject("result").get("schemaName").getAsString());
		assertTrue(payload(run("/console/admin/RequestProgressContinuation", "uuid", uuid)).getAsJsonObject("result").get("active").getAsBoolean());
		requests.onRequestProcessingCompleted(request.requestContext.getSessionContext().getSessionId(), request.request, null);
		// Once completed, the continuation answers DONE.
		assertEquals("DONE", payload(run("/console/admin/RequestProgressContinuation", "uuid", uuid)).get("status").getAsString());
		assertEquals("UX_REQUEST_UNKNOWN", errorCode(run("/console/admin/EditRequestMdx", "uuid", "no-such-request")));
	}
}
