package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ReportingSchemaNames query.
 */
public class UxReportingSchemaNamesQueryMeta extends UxConsoleQueryMeta {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final UxReportingSchemaNamesQueryMeta ReportingSchemaNames = new UxReportingSchemaNamesQueryMeta();

	private UxReportingSchemaNamesQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingSchemaNames);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Authorized only when reporting is enabled in the caller's application permissions.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No request parameter is read; the query needs only the request id.
		return new UxReportingSchemaNamesQuery(this, params.getRequestId());
	}
}
