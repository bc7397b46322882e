package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.users.UxUserPhotoQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ReportingUserPhoto query.
 */
public class UxReportingUserPhotoQueryMeta extends UxConsoleQueryMeta {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final UxReportingUserPhotoQueryMeta ReportingUserPhoto = new UxReportingUserPhotoQueryMeta();

	private UxReportingUserPhotoQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingUserPhoto);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Same reporting check as ReportingSchemaNames, so both reporting queries are granted
		// together.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional: getStringParameter gives null when the request has no name, and that null is
		// passed on unchanged.
		String userName = params.getStringParameter("name");
		// The user photo query runs under this meta, so its authorization is this meta's reporting
		// check.
		return new UxUserPhotoQuery(this, params.getRequestId(), userName);
	}
}
