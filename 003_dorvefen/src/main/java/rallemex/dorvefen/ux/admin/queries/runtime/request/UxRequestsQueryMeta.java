package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Requests query.
 */
public class UxRequestsQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxRequestsQueryMeta Requests = new UxRequestsQueryMeta();

	private UxRequestsQueryMeta() {
		super(UxConsoleConstants.QueryName.Requests);
	}

	/**
	 * No authorization override, so the base runtime meta rule applies; the query still limits the
	 * rows to the caller's tenant.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then falls back to its defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxRequestsQuery(this, params.getRequestId(), tableOptions);
	}
}
