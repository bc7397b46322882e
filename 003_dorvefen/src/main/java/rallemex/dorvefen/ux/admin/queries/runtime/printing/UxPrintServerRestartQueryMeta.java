package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the PrintServerRestart query.
 */
public class UxPrintServerRestartQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxPrintServerRestartQueryMeta PrintServerRestart = new UxPrintServerRestartQueryMeta();

	private UxPrintServerRestartQueryMeta() {
		super(UxConsoleConstants.QueryName.PrintServerRestart);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Takes no parameters; whether a restart can happen is checked when the query runs.
		return new UxPrintServerRestartQuery(this, params.getRequestId());
	}
}
