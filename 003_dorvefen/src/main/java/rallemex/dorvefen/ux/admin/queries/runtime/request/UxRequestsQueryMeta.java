package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Requests query.
 */
public class UxRequestsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxRequestsQueryMeta Requests = new UxRequestsQueryMeta();

	private UxRequestsQueryMeta() {
		super(UxConsoleConstants.QueryName.Requests);
	}
}
