package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadBackup query.
 */
public class UxDownloadBackupQueryMeta extends UxAbstractSchemaQueryMeta {

	/**
	 * The single instance; the constructor is private, so every DownloadBackup query is built with
	 * this meta.
	 */
	public static final UxDownloadBackupQueryMeta DownloadBackup = new UxDownloadBackupQueryMeta();

	private UxDownloadBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadBackup);
	}

	/**
	 * Must stay true as long as the query returns a UxAttachmentReply rather than a payload reply.
	 */
	@Override
	public boolean isReplyAttached() {
		return true;
	}

	/**
	 * Backups are a licensed feature.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.asServerRequestContext().isBackupLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Both names are optional here; the query answers a missing one with FILE_NOT_FOUND.
		String schemaName = params.getStringParameter("schemaName");
		String backupName = params.getStringParameter("backupName");
		return new UxDownloadBackupQuery(this, params.getRequestId(), schemaName, backupName);
	}
}
