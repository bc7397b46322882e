package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsSharings query.
 */
public class UxDocsSharingsQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsSharingsQueryMeta DocsSharings = new UxDocsSharingsQueryMeta();

	private UxDocsSharingsQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsSharings);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
