package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the LoadedSchemas query.
 */
public class UxLoadedSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadedSchemasQueryMeta LoadedSchemas = new UxLoadedSchemasQueryMeta();

	private UxLoadedSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadedSchemas);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Request table options are passed on unchanged for paging, sorting and filtering of the
		// listed schemas.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxLoadedSchemasQuery(this, params.getRequestId(), tableOptions);
	}
}
