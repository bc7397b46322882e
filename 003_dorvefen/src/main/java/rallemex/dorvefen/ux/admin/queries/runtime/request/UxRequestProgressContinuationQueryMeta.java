package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RequestProgressContinuation query.
 */
public class UxRequestProgressContinuationQueryMeta extends UxRuntimeQueryMeta {

	public static final UxRequestProgressContinuationQueryMeta RequestProgressContinuation = new UxRequestProgressContinuationQueryMeta();

	private UxRequestProgressContinuationQueryMeta() {
		super(UxConsoleConstants.QueryName.RequestProgressContinuation);
	}
}
