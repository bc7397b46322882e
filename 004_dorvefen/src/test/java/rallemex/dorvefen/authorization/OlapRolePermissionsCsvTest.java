package rallemex.dorvefen.authorization;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.common.utils.CdIoUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.permissions.service.OlapOnTheFlyRolePermissionsService;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.housekeeper.M_DefaultHouseKeeper;
import rallemex.dorvefen.notification.OlapNotificationNopService;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.tenants.OlapTenantManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Roles read from their XML file (the JAXB path of the server) and applied by the role permissions
 * service to the CSV "Sales" schema.
 */
class OlapRolePermissionsCsvTest {

	/**
	 * NoAmerica's flat definition is two lines, a schema line and then a member denial, which the
	 * tests expect to drop the American cities. NoSchema denies every schema.
	 */
	static final String ROLES = "<roles version='1'>" +
			"<role name='anonymous' fullControl='true'/>" +
			"<role name='NoAmerica'><flatSchemas>schema Sales\n-members [Geo].[Geo].[America]</flatSchemas></role>" +
			"<role name='NoSchema'><flatSchemas>-schemas</flatSchemas></role>" +
			"</roles>";

	static OlapCsvSalesFixture fixture;
	static OlapEngineRequestContext context;

	@BeforeAll
	static void setup() throws Exception {
		fixture = OlapCsvSalesFixture.get();
		final OlapEngineApplicationContext base = fixture.applicationContext;
		// The service is handed to the application context below and only configured after that
		// context exists, because its configuration has to carry the context.
		final OlapOnTheFlyRolePermissionsService service = new OlapOnTheFlyRolePermissionsService();
		final OlapEngineApplicationContext application = new OlapEngineApplicationContext(new OlapClusterConfiguration(false), false,
				new OlapTenantManager(base.getRuntime()), false, false, new OlapNotificationNopService(), base.getRuntime(), null, base.getDirectories(),
				base.getUserDefinedProperties(), service, new MapConfiguration(), base.getCacheManager(), fixture.engine, base.getMdxExecutorsManager(),
				base.getRequestStatusManager(), base.getBackupManager(), new M_DefaultHouseKeeper());
		// the schema is loaded in the cluster of the fixture's application context: the same here
		final Field cluster = OlapEngineApplicationContext.class.getDeclaredField("cluster");
		// getDeclaredField also finds non-public fields, but reading and writing them needs
		// setAccessible.
		cluster.setAccessible(true);
		cluster.set(application, cluster.get(base));
		// This is not the configuration given to the application context: its only entry is the
		// context, which the service looks up under "olapEngineAppContext".
		final MapConfiguration configuration = new MapConfiguration();
		configuration.setConfigurationProperty("olapEngineAppContext", application);
		service.configure(configuration);
		// Roles are applied before any session or request context is created from this
		// application.
		service.setupApplicationsPermissionsOnStartup(OlapRequestId.next(OlapRequestType.UX), read(ROLES));
		final OlapEngineSessionContext session = new OlapEngineSessionContext(application, false, "roles-session", new OlapAnonymousPrincipal());
		context = new OlapEngineRequestContext(session, OlapRequestId.next(OlapRequestType.UX), false);
	}

	static OlapRoleDefinitions read(String xml) throws Exception {
		// Every call writes the same file in the fixture root, so calls must not overlap;
		// unmarshall takes the file along with its reader.
		final File file = new File(fixture.root, "dorveFenRoles.icc-roles");
		Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
		// The stream goes through the BOM-aware helper and is decoded as UTF-8 on both layers.
		try (Reader reader = new BufferedReader(new InputStreamReader(CdIoUtils.createInputStreamBOM(file, "UTF-8"), StandardCharsets.UTF_8))) {
			return (OlapRoleDefinitions) CdXmlUtils.unmarshall(file, reader, new Class<?>[]{OlapRoleDefinitions.class});
		}
	}

	static List<String> rows(OlapEngineRequestContext roleContext, String mdx) {
		// The schema is looked up with the given context, so each role gets its own view of Sales.
		final OlapSchema schema = fixture.engine.getAuthorizedSchema(roleContext, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
		final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(roleContext);
		final OlapResStatementDataSet result = helper.executeMdxStatement(helper.compileMdxStatement(OlapCsvSalesFixture.SCHEMA, mdx, null), schema);
		// The message supplier runs only on failure and shows the engine's exception.
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		final OlapNameContext names = roleContext.getNameContext();
		final List<String> list = new ArrayList<>();
		for (OlapTuple tuple : ((OlapResSelectStatementDataSet) result).getRowAxis().getTuples()) {
			// The row axis carries one hierarchy, so member 0 is the city.
			list.add(tuple.getMember(0).getName(names));
		}
		return list;
	}

	@Test
	void definitionsReadFromXml() throws Exception {
		final OlapRoleDefinitions definitions = read(ROLES);
		assertEquals(3, definitions.getDefinitions().size());
		assertTrue(definitions.getRoleDefinitionByName("anonymous").isFullControl());
		final OlapRoleDefinition noAmerica = definitions.getRoleDefinitionByName("NoAmerica");
		assertFalse(noAmerica.isFullControl());
		final OlapRoleFlatSchemasDefinition flat = assertInstanceOf(OlapRoleFlatSchemasDefinition.class, noAmerica.getSchemasPermissions());
		assertTrue(flat.getDefinition().contains("-members [Geo].[Geo].[America]"));
		assertNull(definitions.getRoleDefinitionByName("Other"));
	}

	@Test
	void deniedMembersAreNotInTheResult() {
		final String mdx = "SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[City].AllMembers ON 1 FROM [Sales]";
		assertEquals(List.of("Paris", "Berlin", "NYC", "Lima"), rows(context, mdx));
		// Impersonating NoAmerica keeps the same request but applies that role: NYC and Lima drop
		// out.
		assertEquals(List.of("Paris", "Berlin"), rows(context.impersonate("NoAmerica", Locale.ENGLISH), mdx));
	}

	@Test
	void deniedSchemaIsNotAvailable() {
		assertNotNull(fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA));
		final OlapEngineRequestContext denied = context.impersonate("NoSchema", Locale.ENGLISH);
		// A role denied the schema gets null, not an exception.
		assertNull(fixture.engine.getAuthorizedSchema(denied, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA));
	}

	@Test
	void invalidDefinitionIsReportedWithItsErrorCodeAndTheRoleLeftOut() throws Exception {
		final OlapOnTheFlyRolePermissionsService service = new OlapOnTheFlyRolePermissionsService();
		final OlapRoleDefinitions definitions = read("<roles version='1'>" +
				"<role name='Broken'><flatSchemas>schema Sales\n+members</flatSchemas></role>" +
				"<role name='Unnamed' fullControl='true'/>" +
				"<role name='Fine' fullControl='true'/>" +
				"</roles>");
		// An empty-name role is added after reading. Its FIELD_IS_EMPTY must come second, after
		// Broken's FLAT_AUTH_INVALID_X.
		definitions.getDefinitions().add(new OlapRoleDefinition("", true));
		final OlapContextualBigException ex = assertThrows(OlapContextualBigException.class,
				() -> service.setupApplicationsPermissionsOnStartup(OlapRequestId.next(OlapRequestType.UX), definitions));
		final List<Object> codes = new ArrayList<>();
		for (OlapContextualError error : ex.getErrors()) {
			codes.add(error.getCode());
		}
		assertEquals(List.of(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID_X, OlapRoleDefinitionErrorCode.FIELD_IS_EMPTY), codes);
		// Despite the exception, the valid roles are kept and only the broken one is left out.
		assertNull(service.getRolePermissions("Broken"));
		assertNotNull(service.getRolePermissions("Fine"));
	}

	/**
	 * Backed by a plain map; getConfigurationProperties returns a copy of the keys.
	 */
	private static final class MapConfiguration implements IOlapServiceConfiguration {
		private final Map<String, Object> properties = new HashMap<>();

		@Override
		public List<String> getConfigurationProperties() {
			return new ArrayList<>(properties.keySet());
		}

		@Override
		public Object getConfigurationProperty(String name) {
			return properties.get(name);
		}

		@Override
		public void setConfigurationProperty(String name, Object value) {
			properties.put(name, value);
		}
	}
}
