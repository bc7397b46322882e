package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DashboardsDeleteAllBackups query.
 */
public class UxDashboardsDeleteAllBackupsQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * Single shared instance, used by the dashboards table to build its delete-all action.
	 */
	public static final UxDashboardsDeleteAllBackupsQueryMeta DashboardsDeleteAllBackups = new UxDashboardsDeleteAllBackupsQueryMeta();

	private UxDashboardsDeleteAllBackupsQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsDeleteAllBackups);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Administrators only, on top of the runtime checks, since this removes every backup at
		// once.
		return super.isAuthorized(context) && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameter is read, so every backup is deleted whatever the request carries.
		return new UxDashboardsDeleteAllBackupsQuery(this, params.getRequestId());
	}
}
