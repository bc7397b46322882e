package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Loggers query.
 */
public class UxLoggersQueryMeta extends UxRuntimeQueryMeta {

	public static final UxLoggersQueryMeta Loggers = new UxLoggersQueryMeta();

	private UxLoggersQueryMeta() {
		super(UxConsoleConstants.QueryName.Loggers);
	}
}
