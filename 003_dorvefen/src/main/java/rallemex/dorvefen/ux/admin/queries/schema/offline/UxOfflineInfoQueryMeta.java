package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the OfflineInfo query.
 */
public class UxOfflineInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxOfflineInfoQueryMeta OfflineInfo = new UxOfflineInfoQueryMeta();

	private UxOfflineInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.OfflineInfo);
	}
}
