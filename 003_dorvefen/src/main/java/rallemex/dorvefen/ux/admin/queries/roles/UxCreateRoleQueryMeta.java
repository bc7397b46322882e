package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the CreateRole query.
 */
public class UxCreateRoleQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxCreateRoleQueryMeta CreateRole = new UxCreateRoleQueryMeta();

	private UxCreateRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.CreateRole);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Like every role query, it needs the monitoring-roles permission as well as the admin
		// checks.
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxCreateRoleQuery(this, params.getRequestId());
	}
}
