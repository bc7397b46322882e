package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ClearAuthServiceExternalData query.
 */
public class UxClearAuthServiceExternalDataQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance. Its authorization comes from the runtime base, which needs the monitoring
	 * of requests.
	 */
	public static final UxClearAuthServiceExternalDataQueryMeta ClearAuthServiceExternalData = new UxClearAuthServiceExternalDataQueryMeta();

	private UxClearAuthServiceExternalDataQueryMeta() {
		super(UxConsoleConstants.QueryName.ClearAuthServiceExternalData);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters are read: the tenant is taken from the user of the query.
		return new UxClearAuthServiceExternalDataQuery(this, params.getRequestId());
	}
}
