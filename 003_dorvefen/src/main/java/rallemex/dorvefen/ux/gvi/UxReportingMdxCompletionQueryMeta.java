package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ReportingMdxCompletion query.
 */
public class UxReportingMdxCompletionQueryMeta extends UxConsoleQueryMeta {

	public static final UxReportingMdxCompletionQueryMeta ReportingMdxCompletion = new UxReportingMdxCompletionQueryMeta();

	private UxReportingMdxCompletionQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingMdxCompletion);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// At most 100 completions when the parameter is absent.
		int maxCount = params.getIntegerParameter("maxCount", 100);
		String mdx = params.getStringParameter("mdx", "");
		// mdx must be read first, because the default offset is its length, which puts the caret
		// at the end. For example, "SELECT " with no offset gives 7, and an absent mdx gives 0.
		int offset = params.getIntegerParameter("offset", mdx.length());
		String schemaName = params.getStringParameter("schemaName");
		String cubeName = params.getStringParameter("cubeName");
		return new UxReportingMdxCompletionQuery(this, params.getRequestId(), maxCount, mdx, offset, schemaName, cubeName);
	}
}
