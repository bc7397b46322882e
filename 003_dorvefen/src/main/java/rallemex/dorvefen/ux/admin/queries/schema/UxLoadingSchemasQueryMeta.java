package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the LoadingSchemas query.
 */
public class UxLoadingSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadingSchemasQueryMeta LoadingSchemas = new UxLoadingSchemasQueryMeta();

	private UxLoadingSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadingSchemas);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Request options may leave settings out. The query fills them with its defaults (first
		// page, requestStart descending).
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxLoadingSchemasQuery(this, params.getRequestId(), tableOptions);
	}
}
