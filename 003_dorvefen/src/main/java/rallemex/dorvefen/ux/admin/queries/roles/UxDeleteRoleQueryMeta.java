package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteRole query.
 */
public class UxDeleteRoleQueryMeta extends UxAdminQueryMeta {

	public static final UxDeleteRoleQueryMeta DeleteRole = new UxDeleteRoleQueryMeta();

	private UxDeleteRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteRole);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
