package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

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
		// Three rules must all hold: base authorization, multi-tenant mode and administrator
		// rights.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional; a missing or empty UUID turns the delete into a no-op.
		String uuid = params.getStringParameter("uuid");
		return new UxDeleteTenantQuery(this, params.getRequestId(), uuid);
	}
}
