package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DownloadUsersFile query.
 */
public class UxDownloadUsersFileQueryMeta extends UxAdminQueryMeta {

	public static final UxDownloadUsersFileQueryMeta DownloadUsersFile = new UxDownloadUsersFileQueryMeta();

	private UxDownloadUsersFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadUsersFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}
}
