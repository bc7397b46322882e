package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Users query.
 */
public class UxUsersQueryMeta extends UxAdminQueryMeta {

	/**
	 * The single instance of this query meta.
	 */
	public static final UxUsersQueryMeta Users = new UxUsersQueryMeta();

	private UxUsersQueryMeta() {
		super(UxConsoleConstants.QueryName.Users);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Besides the checks of the admin meta, the role must allow monitoring users.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The options may be absent; the query then falls back to its defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxUsersQuery(this, params.getRequestId(), tableOptions);
	}
}
