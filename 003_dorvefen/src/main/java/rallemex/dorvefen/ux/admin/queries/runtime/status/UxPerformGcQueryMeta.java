package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the PerformGc query.
 */
public class UxPerformGcQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxPerformGcQueryMeta PerformGc = new UxPerformGcQueryMeta();

	private UxPerformGcQueryMeta() {
		super(UxConsoleConstants.QueryName.PerformGc);
	}

	/**
	 * No authorization override, so the base runtime meta rule applies.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxPerformGcQuery(this, params.getRequestId());
	}
}
