package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the AllPerms query.
 */
public class UxAllPermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxAllPermsQueryMeta AllPerms = new UxAllPermsQueryMeta();

	private UxAllPermsQueryMeta() {
		super(UxConsoleConstants.QueryName.AllPerms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
