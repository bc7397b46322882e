package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteAllPerms query.
 */
public class UxDeleteAllPermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDeleteAllPermsQueryMeta DeleteAllPerms = new UxDeleteAllPermsQueryMeta();

	private UxDeleteAllPermsQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteAllPerms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
