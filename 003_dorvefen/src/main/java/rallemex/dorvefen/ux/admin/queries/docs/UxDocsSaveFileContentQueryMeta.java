package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsSaveFileContent query.
 */
public class UxDocsSaveFileContentQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsSaveFileContentQueryMeta DocsSaveFileContent = new UxDocsSaveFileContentQueryMeta();

	private UxDocsSaveFileContentQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsSaveFileContent);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
