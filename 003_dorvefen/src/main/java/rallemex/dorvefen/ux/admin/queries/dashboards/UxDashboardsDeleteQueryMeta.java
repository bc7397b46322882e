package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DashboardsDelete query.
 */
public class UxDashboardsDeleteQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDashboardsDeleteQueryMeta DashboardsDelete = new UxDashboardsDeleteQueryMeta();

	private UxDashboardsDeleteQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsDelete);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// "active" and "timestamp" must stay the keys that the dashboards table puts into its
		// delete URL.
		boolean active = params.getBooleanParameter("active");
		// Optional here, unlike the required timestamp of DashboardsRestoreBackup.
		String timestamp = params.getStringParameter("timestamp");
		return new UxDashboardsDeleteQuery(this, params.getRequestId(), active, timestamp);
	}
}
