package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DashboardsRestoreBackup query.
 */
public class UxDashboardsRestoreBackupQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * Single shared instance, used by the dashboards table to build its restore actions.
	 */
	public static final UxDashboardsRestoreBackupQueryMeta DashboardsRestoreBackup = new UxDashboardsRestoreBackupQueryMeta();

	private UxDashboardsRestoreBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsRestoreBackup);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Administrators only, on top of the runtime checks.
		return super.isAuthorized(context) && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Required: without a timestamp there is no backup to restore.
		String timestamp = params.getExistingStringParameter("timestamp");
		return new UxDashboardsRestoreBackupQuery(this, params.getRequestId(), timestamp);
	}
}
