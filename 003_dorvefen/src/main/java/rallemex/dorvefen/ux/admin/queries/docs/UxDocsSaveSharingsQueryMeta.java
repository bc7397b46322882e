package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DocsSaveSharings query.
 */
public class UxDocsSaveSharingsQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsSaveSharingsQueryMeta DocsSaveSharings = new UxDocsSaveSharingsQueryMeta();

	private UxDocsSaveSharingsQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsSaveSharings);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled();
	}
}
