package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the CreateTenant query.
 */
public class UxCreateTenantQueryMeta extends UxAdminQueryMeta {

	public static final UxCreateTenantQueryMeta CreateTenant = new UxCreateTenantQueryMeta();

	private UxCreateTenantQueryMeta() {
		super(UxConsoleConstants.QueryName.CreateTenant);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Three rules must all hold: base authorization, multi-tenant mode and administrator
		// rights.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxCreateTenantQuery(this, params.getRequestId());
	}
}
