package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ThreadDump query.
 */
public class UxThreadDumpQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxThreadDumpQueryMeta ThreadDump = new UxThreadDumpQueryMeta();

	private UxThreadDumpQueryMeta() {
		super(UxConsoleConstants.QueryName.ThreadDump);
	}

	/**
	 * Differs from the other status queries, which keep the base setting.
	 */
	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxThreadDumpQuery(this, params.getRequestId());
	}
}
