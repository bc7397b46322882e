package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

/**
 * Meta of the ConsoleUserInfo query.
 */
public class UxConsoleUserInfoQueryMeta extends UxConsoleQueryMeta {

	public static final UxConsoleUserInfoQueryMeta ConsoleUserInfo = new UxConsoleUserInfoQueryMeta();

	private UxConsoleUserInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.ConsoleUserInfo);
	}
}
