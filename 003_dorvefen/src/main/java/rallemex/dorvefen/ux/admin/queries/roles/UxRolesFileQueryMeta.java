package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RolesFile query.
 */
public class UxRolesFileQueryMeta extends UxAdminQueryMeta {

	public static final UxRolesFileQueryMeta RolesFile = new UxRolesFileQueryMeta();

	private UxRolesFileQueryMeta() {
		super(UxConsoleConstants.QueryName.RolesFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
