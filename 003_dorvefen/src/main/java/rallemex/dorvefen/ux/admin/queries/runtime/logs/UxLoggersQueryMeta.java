package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Loggers query.
 */
public class UxLoggersQueryMeta extends UxRuntimeQueryMeta {

	public static final UxLoggersQueryMeta Loggers = new UxLoggersQueryMeta();

	private UxLoggersQueryMeta() {
		super(UxConsoleConstants.QueryName.Loggers);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then sorts by logger name ascending.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxLoggersQuery(this, params.getRequestId(), tableOptions);
	}
}
