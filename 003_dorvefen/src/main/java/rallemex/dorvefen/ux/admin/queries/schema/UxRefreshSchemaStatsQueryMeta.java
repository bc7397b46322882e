package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RefreshSchemaStats query.
 */
public class UxRefreshSchemaStatsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxRefreshSchemaStatsQueryMeta RefreshSchemaStats = new UxRefreshSchemaStatsQueryMeta();

	private UxRefreshSchemaStatsQueryMeta() {
		super(UxConsoleConstants.QueryName.RefreshSchemaStats);
	}
}
