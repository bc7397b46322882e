package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RestoreLogLevels query.
 */
public class UxRestoreLogLevelsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxRestoreLogLevelsQueryMeta RestoreLogLevels = new UxRestoreLogLevelsQueryMeta();

	private UxRestoreLogLevelsQueryMeta() {
		super(UxConsoleConstants.QueryName.RestoreLogLevels);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters: every recorded change is undone.
		return new UxRestoreLogLevelsQuery(this, params.getRequestId());
	}
}
