package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveUsersFile query.
 */
public class UxSaveUsersFileQueryMeta extends UxAdminQueryMeta {

	/**
	 * The single instance of this query meta, also used to build the save action of the UsersFile
	 * reply.
	 */
	public static final UxSaveUsersFileQueryMeta SaveUsersFile = new UxSaveUsersFileQueryMeta();

	private UxSaveUsersFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveUsersFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Besides the checks of the admin meta, the role must allow monitoring users.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The whole edited file arrives in this one parameter.
		String content = params.getExistingStringParameter("content");
		return new UxSaveUsersFileQuery(this, params.getRequestId(), content);
	}
}
