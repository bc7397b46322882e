package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the ResultCache query.
 */
public class UxResultCacheQueryMeta extends UxRuntimeQueryMeta {

	public static final UxResultCacheQueryMeta ResultCache = new UxResultCacheQueryMeta();

	private UxResultCacheQueryMeta() {
		super(UxConsoleConstants.QueryName.ResultCache);
	}
}
