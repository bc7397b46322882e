package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsRename query.
 */
public class UxDocsRenameQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsRenameQueryMeta DocsRename = new UxDocsRenameQueryMeta();

	private UxDocsRenameQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsRename);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
