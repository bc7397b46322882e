package rallemex.dorvefen.ux.admin.queries.runtime.sessions;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SessionLogout query.
 */
public class UxSessionLogoutQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the sessions table builds its logout actions from it.
	 */
	public static final UxSessionLogoutQueryMeta SessionLogout = new UxSessionLogoutQueryMeta();

	private UxSessionLogoutQueryMeta() {
		super(UxConsoleConstants.QueryName.SessionLogout);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Logging out a session needs the base authorization and the user monitoring permission.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The uuid is that of the session to end, not of a request.
		String uuid = params.getStringParameter("uuid");
		return new UxSessionLogoutQuery(this, params.getRequestId(), uuid);
	}
}
