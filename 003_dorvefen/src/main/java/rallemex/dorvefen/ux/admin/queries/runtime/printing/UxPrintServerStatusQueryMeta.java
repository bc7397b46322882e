package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the PrintServerStatus query.
 */
public class UxPrintServerStatusQueryMeta extends UxRuntimeQueryMeta {

	public static final UxPrintServerStatusQueryMeta PrintServerStatus = new UxPrintServerStatusQueryMeta();

	private UxPrintServerStatusQueryMeta() {
		super(UxConsoleConstants.QueryName.PrintServerStatus);
	}
}
