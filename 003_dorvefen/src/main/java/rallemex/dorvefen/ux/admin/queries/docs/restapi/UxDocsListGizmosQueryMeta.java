package rallemex.dorvefen.ux.admin.queries.docs.restapi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsListGizmos query.
 */
public class UxDocsListGizmosQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsListGizmosQueryMeta DocsListGizmos = new UxDocsListGizmosQueryMeta();

	private UxDocsListGizmosQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsListGizmos);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
