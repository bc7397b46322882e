package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SetupTenantHomeDirectory query.
 */
public class UxSetupTenantHomeDirectoryQueryMeta extends UxAdminQueryMeta {

	public static final UxSetupTenantHomeDirectoryQueryMeta SetupTenantHomeDirectory = new UxSetupTenantHomeDirectoryQueryMeta();

	private UxSetupTenantHomeDirectoryQueryMeta() {
		super(UxConsoleConstants.QueryName.SetupTenantHomeDirectory);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}
}
