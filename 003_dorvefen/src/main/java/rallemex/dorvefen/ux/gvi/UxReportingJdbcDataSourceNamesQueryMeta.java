package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

/**
 * Meta of the ReportingJdbcDataSourceNames query.
 */
public class UxReportingJdbcDataSourceNamesQueryMeta extends UxConsoleQueryMeta {

	public static final UxReportingJdbcDataSourceNamesQueryMeta ReportingJdbcDataSourceNames = new UxReportingJdbcDataSourceNamesQueryMeta();

	private UxReportingJdbcDataSourceNamesQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingJdbcDataSourceNames);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}
}
