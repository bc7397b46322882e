package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveLogLevel query.
 */
public class UxSaveLogLevelQueryMeta extends UxRuntimeQueryMeta {

	public static final UxSaveLogLevelQueryMeta SaveLogLevel = new UxSaveLogLevelQueryMeta();

	private UxSaveLogLevelQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveLogLevel);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Both parameters are required here, unlike the optional name of the log file queries.
		String name = params.getExistingStringParameter("name");
		String level = params.getExistingStringParameter("level");
		return new UxSaveLogLevelQuery(this, params.getRequestId(), name, level);
	}
}
