package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteSchemaFile query.
 */
public class UxDeleteSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDeleteSchemaFileQueryMeta DeleteSchemaFile = new UxDeleteSchemaFileQueryMeta();

	private UxDeleteSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteSchemaFile);
	}
}
