package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the LoadSchemaCreateOffline query.
 */
public class UxLoadSchemaCreateOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadSchemaCreateOfflineQueryMeta LoadSchemaCreateOffline = new UxLoadSchemaCreateOfflineQueryMeta();

	private UxLoadSchemaCreateOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadSchemaCreateOffline);
	}
}
