package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the ClearResultCache query.
 */
public class UxClearResultCacheQueryMeta extends UxRuntimeQueryMeta {

	public static final UxClearResultCacheQueryMeta ClearResultCache = new UxClearResultCacheQueryMeta();

	private UxClearResultCacheQueryMeta() {
		super(UxConsoleConstants.QueryName.ClearResultCache);
	}
}
