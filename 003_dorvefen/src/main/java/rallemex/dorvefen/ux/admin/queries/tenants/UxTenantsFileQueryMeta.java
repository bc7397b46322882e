package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the TenantsFile query.
 */
public class UxTenantsFileQueryMeta extends UxAdminQueryMeta {

	public static final UxTenantsFileQueryMeta TenantsFile = new UxTenantsFileQueryMeta();

	private UxTenantsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.TenantsFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Same gate as the other tenant queries: base checks, multi-tenant, administrator.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// This query takes no parameters.
		return new UxTenantsFileQuery(this, params.getRequestId());
	}
}
