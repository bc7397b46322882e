package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadLogFiles query.
 */
public class UxDownloadLogFilesQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDownloadLogFilesQueryMeta DownloadLogFiles = new UxDownloadLogFilesQueryMeta();

	private UxDownloadLogFilesQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadLogFiles);
	}

	@Override
	public boolean isReplyAttached() {
		// The reply is sent as an attachment, the zip of the log files.
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameters: the zip always holds every file the log directory lists.
		return new UxDownloadLogFilesQuery(this, params.getRequestId());
	}
}
