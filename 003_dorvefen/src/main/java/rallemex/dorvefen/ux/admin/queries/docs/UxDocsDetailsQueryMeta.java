package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsDetails query.
 */
public class UxDocsDetailsQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsDetailsQueryMeta DocsDetails = new UxDocsDetailsQueryMeta();

	private UxDocsDetailsQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsDetails);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
