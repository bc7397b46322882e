package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the LogFiles query.
 */
public class UxLogFilesQueryMeta extends UxRuntimeQueryMeta {

	public static final UxLogFilesQueryMeta LogFiles = new UxLogFilesQueryMeta();

	private UxLogFilesQueryMeta() {
		super(UxConsoleConstants.QueryName.LogFiles);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then uses its own defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxLogFilesQuery(this, params.getRequestId(), tableOptions);
	}
}
