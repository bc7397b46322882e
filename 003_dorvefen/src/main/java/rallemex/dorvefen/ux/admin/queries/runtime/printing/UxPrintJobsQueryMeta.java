package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the PrintJobs query.
 */
public class UxPrintJobsQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxPrintJobsQueryMeta PrintJobs = new UxPrintJobsQueryMeta();

	private UxPrintJobsQueryMeta() {
		super(UxConsoleConstants.QueryName.PrintJobs);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null when the request carries no table options; UxPrintJobsQuery then uses its
		// defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxPrintJobsQuery(this, params.getRequestId(), tableOptions);
	}
}
