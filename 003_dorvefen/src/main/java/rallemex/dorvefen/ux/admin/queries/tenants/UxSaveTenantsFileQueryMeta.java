package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveTenantsFile query.
 */
public class UxSaveTenantsFileQueryMeta extends UxAdminQueryMeta {

	public static final UxSaveTenantsFileQueryMeta SaveTenantsFile = new UxSaveTenantsFileQueryMeta();

	private UxSaveTenantsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveTenantsFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Same gate as the other tenant queries: base checks, multi-tenant, administrator.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional; without it the save does not check whether the definitions changed in between.
		Integer revNumber = params.getIntegerParameter("revNumber");
		// The content must be present, unlike the revision.
		String content = params.getExistingStringParameter("content");
		return new UxSaveTenantsFileQuery(this, params.getRequestId(), revNumber, content);
	}
}
