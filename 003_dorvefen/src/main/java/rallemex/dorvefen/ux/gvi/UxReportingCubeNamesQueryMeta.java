package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ReportingCubeNames query.
 */
public class UxReportingCubeNamesQueryMeta extends UxConsoleQueryMeta {

	public static final UxReportingCubeNamesQueryMeta ReportingCubeNames = new UxReportingCubeNamesQueryMeta();

	private UxReportingCubeNamesQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingCubeNames);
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
		// Names the schema whose cubes are listed.
		String schemaName = params.getExistingStringParameter("schemaName");
		return new UxReportingCubeNamesQuery(this, params.getRequestId(), schemaName);
	}
}
