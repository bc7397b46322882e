package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DeleteUser query.
 */
public class UxDeleteUserQueryMeta extends UxAdminQueryMeta {

	public static final UxDeleteUserQueryMeta DeleteUser = new UxDeleteUserQueryMeta();

	private UxDeleteUserQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteUser);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Beyond the base checks this needs the monitoring-users permission of the role.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The user is addressed by UUID here, while the photo queries use the name. It may be
		// null.
		String uuid = params.getStringParameter("uuid");
		return new UxDeleteUserQuery(this, params.getRequestId(), uuid);
	}
}
