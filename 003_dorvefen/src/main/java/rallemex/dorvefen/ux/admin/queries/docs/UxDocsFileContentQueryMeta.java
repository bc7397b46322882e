package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsFileContent query.
 */
public class UxDocsFileContentQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsFileContentQueryMeta DocsFileContent = new UxDocsFileContentQueryMeta();

	private UxDocsFileContentQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsFileContent);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
