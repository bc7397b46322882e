package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ReportingLocales query.
 */
public class UxReportingLocalesQueryMeta extends UxConsoleQueryMeta {

	public static final UxReportingLocalesQueryMeta ReportingLocales = new UxReportingLocalesQueryMeta();

	private UxReportingLocalesQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingLocales);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Only the reporting permission is checked.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The locale is optional and has no default; it is passed on as read.
		String locale = params.getStringParameter("locale");
		return new UxReportingLocalesQuery(this, params.getRequestId(), locale);
	}
}
