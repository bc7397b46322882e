package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the AISchemaInfo query.
 */
public class UxAISchemaInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxAISchemaInfoQueryMeta AISchemaInfo = new UxAISchemaInfoQueryMeta();

	private UxAISchemaInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.AISchemaInfo);
	}
}
