package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the UnloadSchema query.
 */
public class UxUnloadSchemaQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxUnloadSchemaQueryMeta UnloadSchema = new UxUnloadSchemaQueryMeta();

	private UxUnloadSchemaQueryMeta() {
		super(UxConsoleConstants.QueryName.UnloadSchema);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The only parameter. It is read with getExistingStringParameter, and the query keeps it
		// in a field not marked @Nullable.
		String schemaName = params.getExistingStringParameter("schemaName");
		return new UxUnloadSchemaQuery(this, params.getRequestId(), schemaName);
	}
}
