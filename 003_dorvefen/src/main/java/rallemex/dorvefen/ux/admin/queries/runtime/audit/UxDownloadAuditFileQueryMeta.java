package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadAuditFile query.
 */
public class UxDownloadAuditFileQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDownloadAuditFileQueryMeta DownloadAuditFile = new UxDownloadAuditFileQueryMeta();

	private UxDownloadAuditFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadAuditFile);
	}

	/**
	 * The reply is sent as an attachment, which matches the UxAttachmentReply the query returns.
	 */
	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name is optional here as well; a null value reaches the query and gives
		// FILE_NOT_FOUND when no file is found.
		String name = params.getStringParameter("name");
		return new UxDownloadAuditFileQuery(this, params.getRequestId(), name);
	}
}
