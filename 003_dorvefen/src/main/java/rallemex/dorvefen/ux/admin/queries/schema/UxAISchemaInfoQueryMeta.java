package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the AISchemaInfo query.
 */
public class UxAISchemaInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxAISchemaInfoQueryMeta AISchemaInfo = new UxAISchemaInfoQueryMeta();

	private UxAISchemaInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.AISchemaInfo);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name is read as required. UxAISchemaInfoQuery uses it with no null check, unlike the
		// queries fed by getStringParameter.
		String schemaName = params.getExistingStringParameter("schemaName");
		return new UxAISchemaInfoQuery(this, params.getRequestId(), schemaName);
	}
}
