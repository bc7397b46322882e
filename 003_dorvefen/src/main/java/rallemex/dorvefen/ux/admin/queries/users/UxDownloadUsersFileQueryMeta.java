package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxDownloadFileQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.io.File;

/**
 * Meta of the DownloadUsersFile query.
 */
public class UxDownloadUsersFileQueryMeta extends UxAdminQueryMeta {

	/**
	 * The single instance of this query meta; the constructor is private, so no other exists.
	 */
	public static final UxDownloadUsersFileQueryMeta DownloadUsersFile = new UxDownloadUsersFileQueryMeta();

	private UxDownloadUsersFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadUsersFile);
	}

	/**
	 * Besides the checks of the admin meta, the role must allow monitoring users.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		// The reply is the file itself, sent as an attachment.
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The file is resolved from the context of each request. The name must match
		// UxUsersHelper.USERS_FILE_NAME, so both change together.
		return new UxDownloadFileQuery(this, params.getRequestId(),
				context -> new File(context.getResolvedDirectories().getUsersDirectory(), "dorveFenUsers.icc-users"));
	}
}
