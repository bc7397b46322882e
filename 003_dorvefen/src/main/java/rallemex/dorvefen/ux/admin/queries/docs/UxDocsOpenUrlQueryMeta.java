package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsOpenUrl query.
 */
public class UxDocsOpenUrlQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsOpenUrlQueryMeta DocsOpenUrl = new UxDocsOpenUrlQueryMeta();

	private UxDocsOpenUrlQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsOpenUrl);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
