package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Perms query.
 */
public class UxPermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxPermsQueryMeta Perms = new UxPermsQueryMeta();

	private UxPermsQueryMeta() {
		super(UxConsoleConstants.QueryName.Perms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}
}
