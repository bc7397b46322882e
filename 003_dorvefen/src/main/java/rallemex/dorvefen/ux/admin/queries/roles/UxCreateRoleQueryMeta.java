package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the CreateRole query.
 */
public class UxCreateRoleQueryMeta extends UxAdminQueryMeta {

	public static final UxCreateRoleQueryMeta CreateRole = new UxCreateRoleQueryMeta();

	private UxCreateRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.CreateRole);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
