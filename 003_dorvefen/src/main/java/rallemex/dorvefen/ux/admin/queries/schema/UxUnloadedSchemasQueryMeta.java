package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the UnloadedSchemas query.
 */
public class UxUnloadedSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxUnloadedSchemasQueryMeta UnloadedSchemas = new UxUnloadedSchemasQueryMeta();

	private UxUnloadedSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.UnloadedSchemas);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxTableOptions tableOptions = params.getTableOptions();
		// This meta always builds the full unloaded list; the invalid-only variant exists only for
		// a query built with invalidOnly true.
		return new UxUnloadedSchemasQuery(this, params.getRequestId(), tableOptions, false);
	}
}
