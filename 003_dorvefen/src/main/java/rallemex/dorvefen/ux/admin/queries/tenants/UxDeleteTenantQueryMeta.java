package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteTenant query.
 */
public class UxDeleteTenantQueryMeta extends UxAdminQueryMeta {

	public static final UxDeleteTenantQueryMeta DeleteTenant = new UxDeleteTenantQueryMeta();

	private UxDeleteTenantQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteTenant);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}
}
