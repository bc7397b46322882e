package rallemex.dorvefen.ux.admin.queries.init;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the home page of the admin application.
 */
public class UxAdminHomeQueryMeta extends UxAdminQueryMeta {

	public static final UxAdminHomeQueryMeta AdminHome = new UxAdminHomeQueryMeta();

	private UxAdminHomeQueryMeta() {
		super(UxConsoleConstants.QueryName.AdminHome);
	}

	@Override
	public boolean isHome() {
		return true;
	}
}
