package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the CancelRequest query.
 */
public class UxCancelRequestQueryMeta extends UxRuntimeQueryMeta {

	public static final UxCancelRequestQueryMeta CancelRequest = new UxCancelRequestQueryMeta();

	private UxCancelRequestQueryMeta() {
		super(UxConsoleConstants.QueryName.CancelRequest);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String uuid = params.getStringParameter("uuid");
		// false: any active request of the user's tenant may be cancelled, not only those of its
		// session.
		return new UxCancelRequestQuery(this, params.getRequestId(), uuid, false);
	}
}
