package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadAuditFiles query.
 */
public class UxDownloadAuditFilesQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDownloadAuditFilesQueryMeta DownloadAuditFiles = new UxDownloadAuditFilesQueryMeta();

	private UxDownloadAuditFilesQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadAuditFiles);
	}

	/**
	 * Like the single file download, the reply is an attachment rather than a payload.
	 */
	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters are read: every file of the audit directory is sent.
		return new UxDownloadAuditFilesQuery(this, params.getRequestId());
	}
}
