package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the PrintServerStatus query.
 */
public class UxPrintServerStatusQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * isAuthorized is not overridden, so only the runtime meta check applies, without the
	 * monitoring roles condition of the Perms queries.
	 */
	public static final UxPrintServerStatusQueryMeta PrintServerStatus = new UxPrintServerStatusQueryMeta();

	private UxPrintServerStatusQueryMeta() {
		super(UxConsoleConstants.QueryName.PrintServerStatus);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Takes no parameters; the status is read when the query runs.
		return new UxPrintServerStatusQuery(this, params.getRequestId());
	}
}
