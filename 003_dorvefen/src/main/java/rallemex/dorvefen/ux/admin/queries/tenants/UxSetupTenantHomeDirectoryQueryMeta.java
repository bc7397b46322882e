package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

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
		// Same gate as the other tenant queries.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then answers with an unknown tenant.
		String uuid = params.getStringParameter("uuid");
		boolean deleteExisting = params.getBooleanParameter("deleteExisting");
		// False selects setup rather than repair. deleteExisting becomes the option that drops the
		// existing home first.
		return new UxTenantHomeDirectoryQuery(this, params.getRequestId(), false, uuid, deleteExisting);
	}
}
