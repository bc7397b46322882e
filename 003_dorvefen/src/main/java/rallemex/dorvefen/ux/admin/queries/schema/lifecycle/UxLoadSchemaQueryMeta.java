package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the LoadSchema query.
 */
public class UxLoadSchemaQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadSchemaQueryMeta LoadSchema = new UxLoadSchemaQueryMeta();

	private UxLoadSchemaQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadSchema);
	}
}
