package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Tenants query.
 */
public class UxTenantsQueryMeta extends UxAdminQueryMeta {

	public static final UxTenantsQueryMeta Tenants = new UxTenantsQueryMeta();

	private UxTenantsQueryMeta() {
		super(UxConsoleConstants.QueryName.Tenants);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Same gate as the other tenant queries.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The request's table options are handed to the query.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxTenantsQuery(this, params.getRequestId(), tableOptions);
	}
}
