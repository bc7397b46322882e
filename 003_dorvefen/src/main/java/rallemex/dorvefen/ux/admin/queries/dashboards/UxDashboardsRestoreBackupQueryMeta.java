package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DashboardsRestoreBackup query.
 */
public class UxDashboardsRestoreBackupQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDashboardsRestoreBackupQueryMeta DashboardsRestoreBackup = new UxDashboardsRestoreBackupQueryMeta();

	private UxDashboardsRestoreBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsRestoreBackup);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isAdministrator();
	}
}
