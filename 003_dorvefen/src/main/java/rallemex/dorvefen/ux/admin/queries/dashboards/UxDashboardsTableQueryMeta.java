package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DashboardsTable query.
 */
public class UxDashboardsTableQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDashboardsTableQueryMeta DashboardsTable = new UxDashboardsTableQueryMeta();

	private UxDashboardsTableQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsTable);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isAdministrator();
	}
}
