package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveSchemaFile query.
 */
public class UxSaveSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSaveSchemaFileQueryMeta SaveSchemaFile = new UxSaveSchemaFileQueryMeta();

	private UxSaveSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveSchemaFile);
	}

	/**
	 * Saving a schema file also requires an administrator, on top of the base schema-query check.
	 * The SchemaFile query that reads the file adds no such check.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String schemaFile = params.getStringParameter("schemaFile");
		String content = params.getExistingStringParameter("content");
		return new UxSaveSchemaFileQuery(this, params.getRequestId(), schemaFile, content);
	}
}
