package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the LoadingSchemas query.
 */
public class UxLoadingSchemasQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadingSchemasQueryMeta LoadingSchemas = new UxLoadingSchemasQueryMeta();

	private UxLoadingSchemasQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadingSchemas);
	}
}
