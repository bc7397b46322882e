package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the LogFiles query.
 */
public class UxLogFilesQueryMeta extends UxRuntimeQueryMeta {

	public static final UxLogFilesQueryMeta LogFiles = new UxLogFilesQueryMeta();

	private UxLogFilesQueryMeta() {
		super(UxConsoleConstants.QueryName.LogFiles);
	}
}
