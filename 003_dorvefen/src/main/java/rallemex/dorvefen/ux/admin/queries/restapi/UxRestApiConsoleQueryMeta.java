package rallemex.dorvefen.ux.admin.queries.restapi;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RestApiConsole query.
 */
public class UxRestApiConsoleQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxRestApiConsoleQueryMeta RestApiConsole = new UxRestApiConsoleQueryMeta();

	private UxRestApiConsoleQueryMeta() {
		super(UxConsoleConstants.QueryName.RestApiConsole);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Needs no parameter besides the request id.
		return new UxRestApiConsoleQuery(this, params.getRequestId());
	}
}
