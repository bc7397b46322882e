package rallemex.dorvefen.ux.admin.queries.runtime.sessions;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Sessions query.
 */
public class UxSessionsQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxSessionsQueryMeta Sessions = new UxSessionsQueryMeta();

	private UxSessionsQueryMeta() {
		super(UxConsoleConstants.QueryName.Sessions);
	}

	/**
	 * Listing sessions needs the base authorization and the user monitoring permission.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then falls back to its defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxSessionsQuery(this, params.getRequestId(), tableOptions);
	}
}
