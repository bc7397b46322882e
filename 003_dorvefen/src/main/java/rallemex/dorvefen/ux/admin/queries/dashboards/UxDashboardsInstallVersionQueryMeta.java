package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DashboardsInstallVersion query.
 */
public class UxDashboardsInstallVersionQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * Single shared instance, used by the dashboards table to build its install action.
	 */
	public static final UxDashboardsInstallVersionQueryMeta DashboardsInstallVersion = new UxDashboardsInstallVersionQueryMeta();

	private UxDashboardsInstallVersionQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsInstallVersion);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Administrators only, on top of the runtime checks.
		return super.isAuthorized(context) && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Only the request id is read.
		return new UxDashboardsInstallVersionQuery(this, params.getRequestId());
	}
}
