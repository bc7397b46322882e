package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the home page of the console.
 */
public class UxConsoleHomeQueryMeta extends UxConsoleQueryMeta {

	public static final UxConsoleHomeQueryMeta ConsoleHome = new UxConsoleHomeQueryMeta();

	private UxConsoleHomeQueryMeta() {
		super(UxConsoleConstants.QueryName.ConsoleHome);
	}

	/**
	 * This marks the console home as the home query. The parser reads only the request id.
	 */
	@Override
	public boolean isHome() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxConsoleHomeQuery(this, params.getRequestId());
	}
}
