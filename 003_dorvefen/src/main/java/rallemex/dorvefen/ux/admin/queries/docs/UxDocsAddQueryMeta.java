package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsAdd query.
 */
public class UxDocsAddQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsAddQueryMeta DocsAdd = new UxDocsAddQueryMeta();

	private UxDocsAddQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsAdd);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
