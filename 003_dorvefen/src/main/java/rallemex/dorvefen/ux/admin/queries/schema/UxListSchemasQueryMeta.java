package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the ListSchemas query.
 */
public class UxListSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxListSchemasQueryMeta ListSchemas = new UxListSchemasQueryMeta();

	private UxListSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.ListSchemas);
	}
}
