package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteOffline query.
 */
public class UxDeleteOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDeleteOfflineQueryMeta DeleteOffline = new UxDeleteOfflineQueryMeta();

	private UxDeleteOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteOffline);
	}
}
