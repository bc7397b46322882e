package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ResetOom query.
 */
public class UxResetOomQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxResetOomQueryMeta ResetOom = new UxResetOomQueryMeta();

	private UxResetOomQueryMeta() {
		super(UxConsoleConstants.QueryName.ResetOom);
	}

	/**
	 * Takes no parameter; the base runtime meta rule decides who may call it.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxResetOomQuery(this, params.getRequestId());
	}
}
