package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the CancelAllRequests query.
 */
public class UxCancelAllRequestsQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxCancelAllRequestsQueryMeta CancelAllRequests = new UxCancelAllRequestsQueryMeta();

	private UxCancelAllRequestsQueryMeta() {
		super(UxConsoleConstants.QueryName.CancelAllRequests);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters: the scope is every active request of the user's tenant, fixed by the
		// query.
		return new UxCancelAllRequestsQuery(this, params.getRequestId());
	}
}
