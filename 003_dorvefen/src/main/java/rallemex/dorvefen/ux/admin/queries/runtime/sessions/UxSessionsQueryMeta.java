package rallemex.dorvefen.ux.admin.queries.runtime.sessions;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Sessions query.
 */
public class UxSessionsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxSessionsQueryMeta Sessions = new UxSessionsQueryMeta();

	private UxSessionsQueryMeta() {
		super(UxConsoleConstants.QueryName.Sessions);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}
}
