package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the CancelRequest query.
 */
public class UxCancelRequestQueryMeta extends UxRuntimeQueryMeta {

	public static final UxCancelRequestQueryMeta CancelRequest = new UxCancelRequestQueryMeta();

	private UxCancelRequestQueryMeta() {
		super(UxConsoleConstants.QueryName.CancelRequest);
	}
}
