package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the PerformGc query.
 */
public class UxPerformGcQueryMeta extends UxRuntimeQueryMeta {

	public static final UxPerformGcQueryMeta PerformGc = new UxPerformGcQueryMeta();

	private UxPerformGcQueryMeta() {
		super(UxConsoleConstants.QueryName.PerformGc);
	}
}
