package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DeleteSchemaFile query.
 */
public class UxDeleteSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDeleteSchemaFileQueryMeta DeleteSchemaFile = new UxDeleteSchemaFileQueryMeta();

	private UxDeleteSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteSchemaFile);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name may be null here. The query answers that with FILE_NOT_FOUND instead of failing
		// at parse time.
		String schemaFile = params.getStringParameter("schemaFile");
		return new UxDeleteSchemaFileQuery(this, params.getRequestId(), schemaFile);
	}
}
