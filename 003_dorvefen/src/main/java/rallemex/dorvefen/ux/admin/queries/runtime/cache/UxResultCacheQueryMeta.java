package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ResultCache query.
 */
public class UxResultCacheQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance of the ResultCache meta.
	 */
	public static final UxResultCacheQueryMeta ResultCache = new UxResultCacheQueryMeta();

	private UxResultCacheQueryMeta() {
		super(UxConsoleConstants.QueryName.ResultCache);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters are read: the statistics are those of the whole cache manager.
		return new UxResultCacheQuery(this, params.getRequestId());
	}
}
