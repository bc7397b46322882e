package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsMove query.
 */
public class UxDocsMoveQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsMoveQueryMeta DocsMove = new UxDocsMoveQueryMeta();

	private UxDocsMoveQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsMove);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
