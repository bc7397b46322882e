package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the UnloadedSchemas query.
 */
public class UxUnloadedSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxUnloadedSchemasQueryMeta UnloadedSchemas = new UxUnloadedSchemasQueryMeta();

	private UxUnloadedSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.UnloadedSchemas);
	}
}
