package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsDownload query.
 */
public class UxDocsDownloadQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsDownloadQueryMeta DocsDownload = new UxDocsDownloadQueryMeta();

	private UxDocsDownloadQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsDownload);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
