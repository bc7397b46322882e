package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the LogFile query.
 */
public class UxLogFileQueryMeta extends UxRuntimeQueryMeta {

	public static final UxLogFileQueryMeta LogFile = new UxLogFileQueryMeta();

	private UxLogFileQueryMeta() {
		super(UxConsoleConstants.QueryName.LogFile);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional; a missing name ends as FILE_NOT_FOUND in the query.
		String name = params.getStringParameter("name");
		return new UxLogFileQuery(this, params.getRequestId(), name);
	}
}
