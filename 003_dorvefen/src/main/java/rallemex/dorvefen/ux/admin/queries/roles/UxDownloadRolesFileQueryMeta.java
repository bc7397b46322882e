package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DownloadRolesFile query.
 */
public class UxDownloadRolesFileQueryMeta extends UxAdminQueryMeta {

	public static final UxDownloadRolesFileQueryMeta DownloadRolesFile = new UxDownloadRolesFileQueryMeta();

	private UxDownloadRolesFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadRolesFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}
}
