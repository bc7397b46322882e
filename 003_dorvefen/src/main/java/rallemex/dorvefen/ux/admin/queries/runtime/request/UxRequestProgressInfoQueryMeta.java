package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the progress of a request of the session of the user: any user may follow its own requests.
 */
public class UxRequestProgressInfoQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxRequestProgressInfoQueryMeta RequestProgressInfo = new UxRequestProgressInfoQueryMeta();

	private UxRequestProgressInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.RequestProgressInfo);
	}

	/**
	 * Open to every user, because the query itself limits the reply to requests of the caller's
	 * session.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null when the parameter is missing; the query then answers with no info.
		String uuid = params.getStringParameter("uuid");
		return new UxRequestProgressInfoQuery(this, params.getRequestId(), uuid);
	}
}
