package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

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
		// Only the reporting permission is checked here. Schema rights are applied when the query
		// runs.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Names the schema whose JDBC data sources are listed.
		String schemaName = params.getExistingStringParameter("schemaName");
		return new UxReportingJdbcDataSourceNamesQuery(this, params.getRequestId(), schemaName);
	}
}
