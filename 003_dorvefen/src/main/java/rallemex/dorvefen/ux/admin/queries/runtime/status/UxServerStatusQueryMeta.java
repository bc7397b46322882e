package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ServerStatus query.
 */
public class UxServerStatusQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxServerStatusQueryMeta ServerStatus = new UxServerStatusQueryMeta();

	private UxServerStatusQueryMeta() {
		super(UxConsoleConstants.QueryName.ServerStatus);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxTableOptions tableOptions = params.getTableOptions();
		// The download flag and the table options are passed to the query unchanged.
		boolean download = params.getBooleanParameter("download");
		return new UxServerStatusQuery(this, params.getRequestId(), tableOptions, download);
	}
}
