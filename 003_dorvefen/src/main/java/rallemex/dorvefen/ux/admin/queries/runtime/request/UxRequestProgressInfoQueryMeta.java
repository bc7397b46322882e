package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RequestProgressInfo query.
 */
public class UxRequestProgressInfoQueryMeta extends UxRuntimeQueryMeta {

	public static final UxRequestProgressInfoQueryMeta RequestProgressInfo = new UxRequestProgressInfoQueryMeta();

	private UxRequestProgressInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.RequestProgressInfo);
	}
}
