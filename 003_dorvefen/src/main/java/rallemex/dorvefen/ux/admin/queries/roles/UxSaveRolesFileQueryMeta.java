package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveRolesFile query.
 */
public class UxSaveRolesFileQueryMeta extends UxAdminQueryMeta {

	public static final UxSaveRolesFileQueryMeta SaveRolesFile = new UxSaveRolesFileQueryMeta();

	private UxSaveRolesFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveRolesFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
