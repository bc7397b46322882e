package rallemex.dorvefen.gwt.server.requesthandler.monitoring.plugins;

import org.junit.jupiter.api.Test;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationFeaturePermissions;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.plugins.GwtLoadAllPluginsQuery;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GwtLoadAllPluginsQueryHandlerTest {

	@Test
	void onlyARoleWithThePluginsMonitoringLoadsThePlugins() {
		final OlapRoleApplicationPermissions schemas = new OlapRoleApplicationPermissions("schemas",
				List.of(new OlapRoleApplicationFeaturePermissions("app.monitoring", List.of("app.monitoring.schemas"))));
		final OlapRoleApplicationPermissions plugins = new OlapRoleApplicationPermissions("plugins",
				List.of(new OlapRoleApplicationFeaturePermissions("app.monitoring", List.of("app.monitoring.plugins"))));
		final GwtLoadAllPluginsQueryHandler handler = new GwtLoadAllPluginsQueryHandler();
		assertThrows(OlapRoleAuthorizationException.class,
				() -> handler.createAssertRequestAuthorizedProcessor().assertRequestAuthorized(null, new GwtLoadAllPluginsQuery(), schemas));
		assertDoesNotThrow(() -> handler.createAssertRequestAuthorizedProcessor().assertRequestAuthorized(null, new GwtLoadAllPluginsQuery(), plugins));
	}
}
