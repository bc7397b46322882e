package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveLogLevel query.
 */
public class UxSaveLogLevelQueryMeta extends UxRuntimeQueryMeta {

	public static final UxSaveLogLevelQueryMeta SaveLogLevel = new UxSaveLogLevelQueryMeta();

	private UxSaveLogLevelQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveLogLevel);
	}
}
