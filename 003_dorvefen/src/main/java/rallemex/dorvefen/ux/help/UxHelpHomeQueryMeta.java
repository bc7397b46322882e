package rallemex.dorvefen.ux.help;

import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

/**
 * Meta of the help pages: open to every user.
 */
public class UxHelpHomeQueryMeta extends UxConsoleQueryMeta {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final UxHelpHomeQueryMeta HelpHome = new UxHelpHomeQueryMeta();

	private UxHelpHomeQueryMeta() {
		super(UxConsoleConstants.QueryName.HelpHome);
	}

	/**
	 * Marks the help pages as a home query.
	 */
	@Override
	public boolean isHome() {
		return true;
	}
}
