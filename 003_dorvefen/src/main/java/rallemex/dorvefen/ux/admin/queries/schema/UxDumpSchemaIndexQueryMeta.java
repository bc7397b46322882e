package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DumpSchemaIndex query.
 */
public class UxDumpSchemaIndexQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDumpSchemaIndexQueryMeta DumpSchemaIndex = new UxDumpSchemaIndexQueryMeta();

	private UxDumpSchemaIndexQueryMeta() {
		super(UxConsoleConstants.QueryName.DumpSchemaIndex);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name may be null. UxRefreshSchemaStatsQuery extends this query and shares its schema
		// naming and locking.
		String schemaName = params.getStringParameter("schemaName");
		return new UxDumpSchemaIndexQuery(this, params.getRequestId(), schemaName);
	}
}
