package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ConsoleUserInfo query.
 */
public class UxConsoleUserInfoQueryMeta extends UxConsoleQueryMeta {

	public static final UxConsoleUserInfoQueryMeta ConsoleUserInfo = new UxConsoleUserInfoQueryMeta();

	private UxConsoleUserInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.ConsoleUserInfo);
	}

	/**
	 * Only the request id is read; the query takes no parameters.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxConsoleUserInfoQuery(this, params.getRequestId());
	}
}
