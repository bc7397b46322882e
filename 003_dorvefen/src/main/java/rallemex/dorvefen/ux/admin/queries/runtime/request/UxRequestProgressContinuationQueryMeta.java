package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RequestProgressContinuation query.
 */
public class UxRequestProgressContinuationQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxRequestProgressContinuationQueryMeta RequestProgressContinuation = new UxRequestProgressContinuationQueryMeta();

	private UxRequestProgressContinuationQueryMeta() {
		super(UxConsoleConstants.QueryName.RequestProgressContinuation);
	}

	/**
	 * Any user follows the requests of its session, the query checks which requests it may see.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The uuid parameter may be absent, in which case null is passed on to the query.
		String uuid = params.getStringParameter("uuid");
		// The request id of this call is passed along with the uuid of the request to follow,
		// which is a different request.
		return new UxRequestProgressContinuationQuery(this, params.getRequestId(), uuid);
	}
}
