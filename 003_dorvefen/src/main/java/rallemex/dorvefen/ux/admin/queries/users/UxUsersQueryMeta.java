package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Users query.
 */
public class UxUsersQueryMeta extends UxAdminQueryMeta {

	public static final UxUsersQueryMeta Users = new UxUsersQueryMeta();

	private UxUsersQueryMeta() {
		super(UxConsoleConstants.QueryName.Users);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}
}
