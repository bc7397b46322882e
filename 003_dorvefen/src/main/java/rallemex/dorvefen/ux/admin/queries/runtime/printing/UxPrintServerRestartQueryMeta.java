package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the PrintServerRestart query.
 */
public class UxPrintServerRestartQueryMeta extends UxRuntimeQueryMeta {

	public static final UxPrintServerRestartQueryMeta PrintServerRestart = new UxPrintServerRestartQueryMeta();

	private UxPrintServerRestartQueryMeta() {
		super(UxConsoleConstants.QueryName.PrintServerRestart);
	}
}
