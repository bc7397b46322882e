package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SchemaFile query.
 */
public class UxSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSchemaFileQueryMeta SchemaFile = new UxSchemaFileQueryMeta();

	private UxSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaFile);
	}

	/**
	 * A null schemaFile is not rejected here; the query answers it with FILE_NOT_FOUND rather than
	 * a parse error.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String schemaFile = params.getStringParameter("schemaFile");
		return new UxSchemaFileQuery(this, params.getRequestId(), schemaFile);
	}
}
