package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the ResetOom query.
 */
public class UxResetOomQueryMeta extends UxRuntimeQueryMeta {

	public static final UxResetOomQueryMeta ResetOom = new UxResetOomQueryMeta();

	private UxResetOomQueryMeta() {
		super(UxConsoleConstants.QueryName.ResetOom);
	}
}
