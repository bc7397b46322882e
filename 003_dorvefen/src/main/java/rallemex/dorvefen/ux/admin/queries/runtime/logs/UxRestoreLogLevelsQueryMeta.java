package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RestoreLogLevels query.
 */
public class UxRestoreLogLevelsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxRestoreLogLevelsQueryMeta RestoreLogLevels = new UxRestoreLogLevelsQueryMeta();

	private UxRestoreLogLevelsQueryMeta() {
		super(UxConsoleConstants.QueryName.RestoreLogLevels);
	}
}
