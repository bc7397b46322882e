package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RepairTenantHomeDirectory query.
 */
public class UxRepairTenantHomeDirectoryQueryMeta extends UxAdminQueryMeta {

	public static final UxRepairTenantHomeDirectoryQueryMeta RepairTenantHomeDirectory = new UxRepairTenantHomeDirectoryQueryMeta();

	private UxRepairTenantHomeDirectoryQueryMeta() {
		super(UxConsoleConstants.QueryName.RepairTenantHomeDirectory);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Three rules must all hold: base authorization, multi-tenant mode and administrator
		// rights.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional here; it is passed to the home directory query unchecked.
		String uuid = params.getStringParameter("uuid");
		boolean installDashboardApp = params.getBooleanParameter("installDashboardApp");
		return new UxTenantHomeDirectoryQuery(this, params.getRequestId(), true, uuid, installDashboardApp);
	}
}
