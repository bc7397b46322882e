package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ClearResultCache query.
 */
public class UxClearResultCacheQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance. Clearing the cache needs the monitoring of requests, which comes from the
	 * runtime base.
	 */
	public static final UxClearResultCacheQueryMeta ClearResultCache = new UxClearResultCacheQueryMeta();

	private UxClearResultCacheQueryMeta() {
		super(UxConsoleConstants.QueryName.ClearResultCache);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxClearResultCacheQuery(this, params.getRequestId());
	}
}
