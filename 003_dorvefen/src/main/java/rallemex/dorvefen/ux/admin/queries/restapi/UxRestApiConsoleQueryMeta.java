package rallemex.dorvefen.ux.admin.queries.restapi;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RestApiConsole query.
 */
public class UxRestApiConsoleQueryMeta extends UxAdminQueryMeta {

	public static final UxRestApiConsoleQueryMeta RestApiConsole = new UxRestApiConsoleQueryMeta();

	private UxRestApiConsoleQueryMeta() {
		super(UxConsoleConstants.QueryName.RestApiConsole);
	}
}
