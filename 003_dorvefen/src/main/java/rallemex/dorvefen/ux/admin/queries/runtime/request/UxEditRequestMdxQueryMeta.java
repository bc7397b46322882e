package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the EditRequestMdx query.
 */
public class UxEditRequestMdxQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxEditRequestMdxQueryMeta EditRequestMdx = new UxEditRequestMdxQueryMeta();

	private UxEditRequestMdxQueryMeta() {
		super(UxConsoleConstants.QueryName.EditRequestMdx);
	}

	/**
	 * Any user follows the requests of its session, the query checks which requests it may see.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then answers REQUEST_UNKNOWN.
		String uuid = params.getStringParameter("uuid");
		// Without a name, the detail "MDX" is the one opened.
		String name = params.getStringParameter("name", "MDX");
		return new UxEditRequestMdxQuery(this, params.getRequestId(), uuid, name);
	}
}
