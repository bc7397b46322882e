package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the InvalidSchemas query.
 */
public class UxInvalidSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxInvalidSchemasQueryMeta InvalidSchemas = new UxInvalidSchemasQueryMeta();

	private UxInvalidSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.InvalidSchemas);
	}
}
