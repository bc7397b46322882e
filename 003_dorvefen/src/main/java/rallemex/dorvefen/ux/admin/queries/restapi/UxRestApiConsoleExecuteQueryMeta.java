package rallemex.dorvefen.ux.admin.queries.restapi;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RestApiConsoleExecute query.
 */
public class UxRestApiConsoleExecuteQueryMeta extends UxAdminQueryMeta {

	public static final UxRestApiConsoleExecuteQueryMeta RestApiConsoleExecute = new UxRestApiConsoleExecuteQueryMeta();

	private UxRestApiConsoleExecuteQueryMeta() {
		super(UxConsoleConstants.QueryName.RestApiConsoleExecute);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String method = params.getStringParameter("method", "GET");
		String url = params.getExistingStringParameter("url");
		String args = params.getStringParameter("args");
		return new UxRestApiConsoleExecuteQuery(this, params.getRequestId(), method, url, args);
	}
}
