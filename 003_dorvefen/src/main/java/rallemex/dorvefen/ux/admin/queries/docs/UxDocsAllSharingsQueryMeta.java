package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsAllSharings query.
 */
public class UxDocsAllSharingsQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsAllSharingsQueryMeta DocsAllSharings = new UxDocsAllSharingsQueryMeta();

	private UxDocsAllSharingsQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsAllSharings);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
