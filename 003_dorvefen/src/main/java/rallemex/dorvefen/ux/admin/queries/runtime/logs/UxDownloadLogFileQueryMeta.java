package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DownloadLogFile query.
 */
public class UxDownloadLogFileQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDownloadLogFileQueryMeta DownloadLogFile = new UxDownloadLogFileQueryMeta();

	private UxDownloadLogFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadLogFile);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}
}
