package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsDelete query.
 */
public class UxDocsDeleteQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsDeleteQueryMeta DocsDelete = new UxDocsDeleteQueryMeta();

	private UxDocsDeleteQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsDelete);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
