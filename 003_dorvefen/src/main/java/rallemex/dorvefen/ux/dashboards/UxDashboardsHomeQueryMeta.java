package rallemex.dorvefen.ux.dashboards;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

/**
 * Meta of the home page of the dashboards application.
 */
public class UxDashboardsHomeQueryMeta extends UxConsoleQueryMeta {

	public static final UxDashboardsHomeQueryMeta DashboardsHome = new UxDashboardsHomeQueryMeta();

	private UxDashboardsHomeQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsHome);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// The page is open to roles with reporting enabled, like the reporting queries.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	/**
	 * Marks this page as the home of its application.
	 */
	@Override
	public boolean isHome() {
		return true;
	}
}
