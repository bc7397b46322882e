package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DownloadOffline query.
 */
public class UxDownloadOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDownloadOfflineQueryMeta DownloadOffline = new UxDownloadOfflineQueryMeta();

	private UxDownloadOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadOffline);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}
}
