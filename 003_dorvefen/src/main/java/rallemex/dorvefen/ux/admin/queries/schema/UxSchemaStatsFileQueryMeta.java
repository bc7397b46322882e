package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SchemaStatsFile query.
 */
public class UxSchemaStatsFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSchemaStatsFileQueryMeta SchemaStatsFile = new UxSchemaStatsFileQueryMeta();

	private UxSchemaStatsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaStatsFile);
	}
}
