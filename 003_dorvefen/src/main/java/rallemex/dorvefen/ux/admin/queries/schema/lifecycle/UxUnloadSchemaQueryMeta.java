package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the UnloadSchema query.
 */
public class UxUnloadSchemaQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxUnloadSchemaQueryMeta UnloadSchema = new UxUnloadSchemaQueryMeta();

	private UxUnloadSchemaQueryMeta() {
		super(UxConsoleConstants.QueryName.UnloadSchema);
	}
}
