package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the LogFile query.
 */
public class UxLogFileQueryMeta extends UxRuntimeQueryMeta {

	public static final UxLogFileQueryMeta LogFile = new UxLogFileQueryMeta();

	private UxLogFileQueryMeta() {
		super(UxConsoleConstants.QueryName.LogFile);
	}
}
