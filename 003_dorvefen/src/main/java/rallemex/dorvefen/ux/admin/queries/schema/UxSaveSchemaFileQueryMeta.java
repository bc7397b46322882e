package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveSchemaFile query.
 */
public class UxSaveSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSaveSchemaFileQueryMeta SaveSchemaFile = new UxSaveSchemaFileQueryMeta();

	private UxSaveSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveSchemaFile);
	}
}
