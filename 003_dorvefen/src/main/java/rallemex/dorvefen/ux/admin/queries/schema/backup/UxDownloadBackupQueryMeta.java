package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DownloadBackup query.
 */
public class UxDownloadBackupQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDownloadBackupQueryMeta DownloadBackup = new UxDownloadBackupQueryMeta();

	private UxDownloadBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadBackup);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}
}
