package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadLogFile query.
 */
public class UxDownloadLogFileQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance, since the constructor is private; other queries reach this meta through
	 * it to build their URLs.
	 */
	public static final UxDownloadLogFileQueryMeta DownloadLogFile = new UxDownloadLogFileQueryMeta();

	private UxDownloadLogFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadLogFile);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional here, unlike SaveLogLevel: a missing name reaches the query as null.
		String name = params.getStringParameter("name");
		return new UxDownloadLogFileQuery(this, params.getRequestId(), name);
	}
}
