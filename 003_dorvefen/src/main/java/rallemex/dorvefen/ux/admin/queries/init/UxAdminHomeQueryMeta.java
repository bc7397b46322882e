package rallemex.dorvefen.ux.admin.queries.init;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the home page of the admin application.
 */
public class UxAdminHomeQueryMeta extends UxAdminQueryMeta {

	public static final UxAdminHomeQueryMeta AdminHome = new UxAdminHomeQueryMeta();

	private UxAdminHomeQueryMeta() {
		super(UxConsoleConstants.QueryName.AdminHome);
	}

	/**
	 * This flags the query as the admin application's home.
	 */
	@Override
	public boolean isHome() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Only the request id is read. The home takes no parameters.
		return new UxAdminHomeQuery(this, params.getRequestId());
	}
}
