package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the UsersFile query.
 */
public class UxUsersFileQueryMeta extends UxAdminQueryMeta {

	/**
	 * The single instance of this query meta.
	 */
	public static final UxUsersFileQueryMeta UsersFile = new UxUsersFileQueryMeta();

	private UxUsersFileQueryMeta() {
		super(UxConsoleConstants.QueryName.UsersFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Besides the checks of the admin meta, the role must allow monitoring users.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters; the file is resolved when the query runs.
		return new UxUsersFileQuery(this, params.getRequestId());
	}
}
