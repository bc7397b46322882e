package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the InvalidSchemas query.
 */
public class UxInvalidSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxInvalidSchemasQueryMeta InvalidSchemas = new UxInvalidSchemasQueryMeta();

	private UxInvalidSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.InvalidSchemas);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxTableOptions tableOptions = params.getTableOptions();
		// No query class of its own. It reuses UxUnloadedSchemasQuery, passing true as the last
		// argument.
		return new UxUnloadedSchemasQuery(this, params.getRequestId(), tableOptions, true);
	}
}
