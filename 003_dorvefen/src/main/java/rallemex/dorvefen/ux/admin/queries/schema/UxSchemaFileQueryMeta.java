package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SchemaFile query.
 */
public class UxSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSchemaFileQueryMeta SchemaFile = new UxSchemaFileQueryMeta();

	private UxSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaFile);
	}
}
