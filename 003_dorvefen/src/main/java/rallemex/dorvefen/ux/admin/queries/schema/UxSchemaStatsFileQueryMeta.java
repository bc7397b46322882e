package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SchemaStatsFile query.
 */
public class UxSchemaStatsFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSchemaStatsFileQueryMeta SchemaStatsFile = new UxSchemaStatsFileQueryMeta();

	private UxSchemaStatsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaStatsFile);
	}

	/**
	 * A null schemaName is not rejected here; the query answers it with PARAM_UNEXPECTED_VALUE,
	 * like a schema that is not loaded.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String schemaName = params.getStringParameter("schemaName");
		return new UxSchemaStatsFileQuery(this, params.getRequestId(), schemaName);
	}
}
