package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveTenant query.
 */
public class UxSaveTenantQueryMeta extends UxAdminQueryMeta {

	public static final UxSaveTenantQueryMeta SaveTenant = new UxSaveTenantQueryMeta();

	private UxSaveTenantQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveTenant);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}
}
