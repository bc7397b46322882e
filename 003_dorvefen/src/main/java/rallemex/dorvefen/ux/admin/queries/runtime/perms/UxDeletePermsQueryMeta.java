package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeletePerms query.
 */
public class UxDeletePermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDeletePermsQueryMeta DeletePerms = new UxDeletePermsQueryMeta();

	private UxDeletePermsQueryMeta() {
		super(UxConsoleConstants.QueryName.DeletePerms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
