package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Role query.
 */
public class UxRoleQueryMeta extends UxAdminQueryMeta {

	public static final UxRoleQueryMeta Role = new UxRoleQueryMeta();

	private UxRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.Role);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
