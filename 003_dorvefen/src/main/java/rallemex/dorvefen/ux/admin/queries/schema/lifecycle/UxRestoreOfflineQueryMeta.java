package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RestoreOffline query.
 */
public class UxRestoreOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxRestoreOfflineQueryMeta RestoreOffline = new UxRestoreOfflineQueryMeta();

	private UxRestoreOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.RestoreOffline);
	}
}
