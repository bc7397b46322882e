package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RefreshSchemaStats query.
 */
public class UxRefreshSchemaStatsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxRefreshSchemaStatsQueryMeta RefreshSchemaStats = new UxRefreshSchemaStatsQueryMeta();

	private UxRefreshSchemaStatsQueryMeta() {
		super(UxConsoleConstants.QueryName.RefreshSchemaStats);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null. The query answers that with PARAM_UNEXPECTED_VALUE on schemaName.
		String schemaName = params.getStringParameter("schemaName");
		return new UxRefreshSchemaStatsQuery(this, params.getRequestId(), schemaName);
	}
}
