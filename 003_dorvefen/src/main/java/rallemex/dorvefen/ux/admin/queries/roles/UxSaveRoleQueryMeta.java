package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveRole query.
 */
public class UxSaveRoleQueryMeta extends UxAdminQueryMeta {

	public static final UxSaveRoleQueryMeta SaveRole = new UxSaveRoleQueryMeta();

	private UxSaveRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveRole);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
