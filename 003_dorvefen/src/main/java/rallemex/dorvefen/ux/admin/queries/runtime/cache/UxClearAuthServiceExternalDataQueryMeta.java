package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the ClearAuthServiceExternalData query.
 */
public class UxClearAuthServiceExternalDataQueryMeta extends UxRuntimeQueryMeta {

	public static final UxClearAuthServiceExternalDataQueryMeta ClearAuthServiceExternalData = new UxClearAuthServiceExternalDataQueryMeta();

	private UxClearAuthServiceExternalDataQueryMeta() {
		super(UxConsoleConstants.QueryName.ClearAuthServiceExternalData);
	}
}
