package rallemex.dorvefen.ux.console.queries.unknown;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the requests whose path names no known query.
 */
public class UxUnknownQueryMeta extends UxConsoleQueryMeta {

	public static final UxUnknownQueryMeta Unknown = new UxUnknownQueryMeta();

	private UxUnknownQueryMeta() {
		super(UxConsoleConstants.QueryName.Unknown);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameter is read. Only the path is kept, to be echoed in the not-found reply and the
		// log.
		return new UxUnknownQuery(this, params.getRequestId(), params.getPathInfo());
	}
}
