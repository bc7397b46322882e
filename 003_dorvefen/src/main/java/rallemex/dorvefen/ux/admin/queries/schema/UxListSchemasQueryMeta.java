package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ListSchemas query.
 */
public class UxListSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxListSchemasQueryMeta ListSchemas = new UxListSchemasQueryMeta();

	private UxListSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.ListSchemas);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Request options may leave settings out. The query fills them with its defaults (first
		// page, schema ascending).
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxListSchemasQuery(this, params.getRequestId(), tableOptions);
	}
}
