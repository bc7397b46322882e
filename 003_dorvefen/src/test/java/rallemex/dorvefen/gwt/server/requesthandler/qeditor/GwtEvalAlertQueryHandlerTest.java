package rallemex.dorvefen.gwt.server.requesthandler.qeditor;

import org.junit.jupiter.api.Test;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationFeaturePermissions;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtEvalAlertQuery;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GwtEvalAlertQueryHandlerTest {

	@Test
	void onlyARoleWithTheAlertsEvaluatesAnAlertAsAnotherRole() {
		final OlapRoleApplicationPermissions noAlerts = new OlapRoleApplicationPermissions("no alerts",
				List.of(new OlapRoleApplicationFeaturePermissions("app.alert", List.of())));
		final OlapRoleApplicationPermissions alerts = new OlapRoleApplicationPermissions("alerts",
				List.of(new OlapRoleApplicationFeaturePermissions("app.alert", List.of("app.alert.access"))));
		final GwtEvalAlertQuery query = new GwtEvalAlertQuery("other", null, "Sales", "a1", "[Measures].[Amount] > 0", "Sales");
		final GwtEvalAlertQueryHandler handler = new GwtEvalAlertQueryHandler();
		assertThrows(OlapRoleAuthorizationException.class, () -> handler.createAssertRequestAuthorizedProcessor().assertRequestAuthorized(null, query, noAlerts));
		assertDoesNotThrow(() -> handler.createAssertRequestAuthorizedProcessor().assertRequestAuthorized(null, query, alerts));
	}
}
