package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SchemaCreateOffline query.
 */
public class UxSchemaCreateOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxSchemaCreateOfflineQueryMeta SchemaCreateOffline = new UxSchemaCreateOfflineQueryMeta();

	private UxSchemaCreateOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaCreateOffline);
	}
}
