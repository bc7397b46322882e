package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the CancelAllRequests query.
 */
public class UxCancelAllRequestsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxCancelAllRequestsQueryMeta CancelAllRequests = new UxCancelAllRequestsQueryMeta();

	private UxCancelAllRequestsQueryMeta() {
		super(UxConsoleConstants.QueryName.CancelAllRequests);
	}
}
